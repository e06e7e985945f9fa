package com.quadario.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric, plays the page's part of the load and the bridge, and prints what the app shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        AppHarness h = new AppHarness().launch();
        System.out.println("WebView attached to MainActivity: " + (h.service.web.getParent() == h.activity.root));
        System.out.println("URL: " + h.service.web.getUrl());
        h.finishPage(false);
        String script = h.lastEvent();
        System.out.println("app -> page (evaluateJavascript): " + script);
        h.page("{\"type\":\"bridge-ack\"}");
        System.out.println("bridge acknowledged: " + h.service.bridgeAcknowledged);
        System.out.println(script.equals(h.lastEvent()) ? "no further page events" : "app -> page (evaluateJavascript): " + h.lastEvent());
    }
}
