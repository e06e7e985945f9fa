/*
 * Checks when the floating timer window shows and closes: opening with permission, asking for the
 * overlay permission in Settings and polling for it while the app is away, reporting a refusal,
 * closing from the window, from the page or by revoking permission, and asking for notification
 * permission only once.
 */
package com.quadario.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    final AppHarness h = new AppHarness().launch().finishPage(true);

    /**
     * Shown means the service holds an overlay view that is attached to a window.
     */
    boolean shown() {
        return h.service.overlay != null && h.service.overlay.isAttachedToWindow();
    }

    @Test public void pageOpenShowsTheFloatingTimer() {
        h.openOverlay();
        assertTrue(shown());
        assertTrue(h.lastEvent().contains("{\"type\":\"overlay-state\",\"active\":true,\"message\":\"\"}"));
        assertTrue(h.service.foreground);
    }

    @Test public void permissionIsAskedInSettingsAndPolled() {
        h.page("{\"type\":\"open\"}");
        // Without the permission, opening sends the user to the system overlay settings for this
        // package.
        Intent settings = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.quadario.app", settings.getDataString());
        h.controller.pause();
        ShadowSettings.setCanDrawOverlays(true);
        // With the activity paused, the grant is noticed within 750 ms and the app brings itself
        // back with an OVERLAY_GRANTED intent.
        h.advance(750);
        assertEquals("OVERLAY_GRANTED", shadowOf(h.app).getNextStartedActivity().getAction());
        h.controller.resume();
        h.idle();
        h.startServices();
        assertTrue(shown());
    }

    @Test public void refusedPermissionIsReportedOnReturn() {
        h.page("{\"type\":\"open\"}");
        shadowOf(h.app).clearNextStartedActivities();
        h.controller.pause();
        // With no grant, 3 s of polling starts nothing; the refusal is reported only after
        // returning.
        h.advance(3000);
        assertNull(shadowOf(h.app).getNextStartedActivity());
        h.controller.resume();
        h.startServices();
        assertTrue(h.lastEvent().contains("Permissão não concedida"));
        assertNull(h.service.overlay);
    }

    @Test public void closingTheFloatingTimer() {
        ViewGroup header = (ViewGroup) h.openOverlay().root.getChildAt(0);
        shadowOf(h.app).clearNextStartedActivities();
        // The header's second child closes the window without starting any activity, whereas a
        // close from the page reopens MainActivity as single top.
        header.getChildAt(1).performClick();
        assertTrue(!shown() && shadowOf(h.app).getNextStartedActivity() == null);
        assertTrue(h.lastEvent().contains("\"active\":false"));
        h.openOverlay();
        h.page("{\"type\":\"close\"}");
        Intent reopened = shadowOf(h.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
        assertTrue(!shown() && (reopened.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        h.openOverlay();
        ShadowSettings.setCanDrawOverlays(false);
        // Revoking the permission closes the window within 1 s and tells the page why.
        h.advance(1000);
        assertTrue(!shown() && h.lastEvent().contains("A permissão de sobreposição foi desativada."));
    }

    @Test public void notificationPermissionIsAskedOnce() {
        h.advance(1000);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(h.activity).getLastRequestedPermission().requestedPermissions);
        // A second MainActivity becomes the service's activity but is not asked again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        h.advance(1000);
        assertSame(h.service.activity, again);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
