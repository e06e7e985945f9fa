/*
 * Checks the overlay window's geometry through its layout params: the three size levels, dragging
 * by the title, clamping to the available bounds, stepping aside for the keyboard while a field
 * has focus, and staying inside the bounds after rotation.
 */
package com.quadario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayWindowTest {
    final AppHarness h = new AppHarness().launch().finishPage(true);
    final NativeTimerOverlay t = h.openOverlay();
    final WindowManager.LayoutParams p = h.service.params;
    /**
     * The title is the first child of the header row and serves as the drag handle.
     */
    final View title = ((ViewGroup) t.root.getChildAt(0)).getChildAt(0);

    void drag(int dx, int dy) {
        // A down at (200, 200) then a move by (dx, dy) make one drag.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy, 0));
        h.idle();
    }

    void assertInside(Rect bounds) {
        assertTrue(p.x >= bounds.left && p.y >= bounds.top && p.x + p.width <= bounds.right && p.y + p.height <= bounds.bottom);
    }

    @Test public void windowSizesMovesAndFollowsTheKeyboard() {
        t.levels.getChildAt(2).performClick();
        assertEquals(h.service.dp(300), p.width);
        assertEquals(h.service.dp(363), p.height);
        // Dragging up 60 px from the bottom-right corner leaves the window 60 px above the bottom.
        drag(0, -60);
        Rect bounds = h.service.availableBounds();
        assertEquals(bounds.bottom - p.height - 60, p.y);
        t.note.requestFocus();
        assertEquals(0, p.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Focusing a field makes the window focusable and, 100 ms later, moves it to the bottom;
        // touching the title again restores the dragged position and the not-focusable flag.
        h.advance(100);
        assertEquals(bounds.bottom - p.height, p.y);
        drag(0, 0);
        assertEquals(bounds.bottom - p.height - 60, p.y);
        assertTrue((p.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        RuntimeEnvironment.setQualifiers("+land");
        h.service.onConfigurationChanged(h.service.getResources().getConfiguration());
        assertInside(h.service.availableBounds());
    }

    @Test public void windowRules() {
        Rect bounds = h.service.availableBounds();
        int[][] sizes = {{272, 337}, {300, 363}, {332, 387}};
        for (int level = 1; level <= 3; level++) {
            t.levels.getChildAt(level).performClick();
            // Width is the level's dp width capped at the bounds width; each level stays anchored
            // to the bottom-right corner.
            assertEquals(Math.min(h.service.dp(sizes[level - 1][0]), bounds.width()), p.width);
            assertEquals(h.service.dp(sizes[level - 1][1]), p.height);
            assertEquals(bounds.right - p.width, p.x);
            assertEquals(bounds.bottom - p.height, p.y);
        }
        // A drag far past the edges clamps to the left and bottom and ends corner anchoring, so a
        // later resize keeps the left edge.
        drag(-5000, 5000);
        assertFalse(h.service.cornerAnchored);
        assertEquals(bounds.left, p.x);
        assertEquals(bounds.bottom - p.height, p.y);
        t.levels.getChildAt(1).performClick();
        assertEquals(bounds.left, p.x);
        assertInside(bounds);
    }
}
