package com.quadario.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebMessage;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

/** Plays the system's and the page's part around the app: binds OverlayService, launches MainActivity, loads the page. */
class AppHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final OverlayService service = Robolectric.buildService(OverlayService.class).create().get();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    AppHarness launch() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OverlayService.class), service.binder);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return this;
    }

    ShadowWebView web() {
        return shadowOf(service.web);
    }

    /** Finishes the page load and runs the bridge script, as the page does; answers bridge-ack if asked. */
    AppHarness finishPage(boolean ack) {
        web().getWebViewClient().onPageFinished(service.web, service.web.getUrl());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        if (ack) page("{\"type\":\"bridge-ack\"}");
        return this;
    }

    /** The page's end of the newest transferred port. */
    RoboWebMessagePort pagePort() {
        return web().getCreatedPorts().get(web().getCreatedPorts().size() - 1)[1];
    }

    void page(String json) {
        pagePort().postMessage(new WebMessage(json));
        idle();
    }

    /** The system runs the services that the app started: each started intent reaches OverlayService. */
    void startServices() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(started, 0, 1);
        }
        idle();
    }

    /** The page asks for the floating timer, with the overlay permission granted. */
    NativeTimerOverlay openOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        page("{\"type\":\"open\"}");
        startServices();
        return service.nativeTimer;
    }

    /** Marks the page's event log, so that a test can tell whether the app dispatched anything after it. */
    void mark() {
        service.web.evaluateJavascript("mark", null);
    }

    String lastEvent() {
        return web().getLastEvaluatedJavascript();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
