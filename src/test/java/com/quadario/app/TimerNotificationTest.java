/*
 * Checks the timer notification that the page drives: a running timer puts the service in the
 * foreground with a chronometer notification, an inactive one stops it, and the chronometer base
 * comes from the page's sample time and elapsed time.
 */
package com.quadario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerNotificationTest {
    final AppHarness h = new AppHarness().launch().finishPage(true);

    void timer(boolean active, boolean countdown, long sampleAt) {
        h.page("{\"type\":\"timer\",\"active\":" + active + ",\"running\":true,\"countdown\":" + countdown
                + ",\"label\":\"Matemática\",\"elapsedMs\":3000,\"sampleAt\":" + sampleAt + "}");
    }

    Notification posted() {
        // Updates after the first post are read back from notification id 40.
        return shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(40);
    }

    @Test public void activeTimerRunsTheForegroundNotification() {
        timer(true, false, 10_000);
        h.startServices();
        Notification shown = shadowOf(h.service).getLastForegroundNotification();
        assertEquals("Matemática", shown.extras.getString(Notification.EXTRA_TITLE));
        // Counting up, the base is sampleAt minus elapsedMs: 10 000 - 3 000 = 7 000.
        assertEquals(7_000, shown.when);
        assertTrue(shown.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        timer(false, false, 10_000);
        assertTrue(shadowOf(h.service).isForegroundStopped());
        assertFalse(h.service.foreground);
    }

    @Test public void baseAndDriftRules() {
        timer(true, true, 10_000);
        h.startServices();
        // Counting down, the base is sampleAt plus elapsedMs: 13 000.
        assertEquals(13_000, shadowOf(h.service).getLastForegroundNotification().when);
        assertTrue(shadowOf(h.service).getLastForegroundNotification().extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        timer(true, false, 10_000);
        assertEquals(7_000, posted().when);
        timer(true, false, 10_800);
        // Sampled at 10 800 the base would be 7 800; that 800 ms drift keeps 7 000, while at 12
        // 000 the 2 000 ms drift moves it to 9 000.
        assertEquals(7_000, posted().when);
        timer(true, false, 12_000);
        assertEquals(9_000, posted().when);
    }
}
