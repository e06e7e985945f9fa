/*
 * Drives the floating timer's buttons and fields as a user would and plays the page's answers.
 * Each tap sends the page a command whose id rises by one per command actually sent; the control
 * then waits for a command-result with that id or for a timeout, and bad input sends nothing and
 * shows feedback instead.
 */
package com.quadario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayControlsTest {
    final AppHarness h = new AppHarness().launch().finishPage(true);
    NativeTimerOverlay t;

    {
        // Before each test: a running timer, the overlay opened, and the page allowing breaks.
        h.page("{\"type\":\"timer\",\"active\":true,\"running\":true,\"elapsedMs\":0}");
        t = h.openOverlay();
        h.page("{\"type\":\"ui\",\"canBreak\":true}");
    }

    /** Taps a control as a user does, past the 130 ms double-tap guard (wall time), and gives the command the page received. */
    String tap(View control) throws InterruptedException {
        // Looper time does not move the wall clock, so a real sleep is needed to clear the guard.
        Thread.sleep(131);
        h.mark();
        control.performClick();
        // Keeps only the detail JSON; when nothing was dispatched, the last script is still mark,
        // the pattern misses, and mark is returned unchanged.
        return h.lastEvent().replaceAll(".*\\{detail:(.*)}\\)\\)$", "$1");
    }

    void result(int id, boolean ok, String command) {
        h.page("{\"type\":\"command-result\",\"id\":" + id + ",\"ok\":" + ok + ",\"command\":\"" + command + "\"}");
    }

    static View child(Object parent, int index) {
        return ((ViewGroup) parent).getChildAt(index);
    }

    @Test public void controlsSendCommandsAndRedrawFromThePage() throws Exception {
        assertEquals("{\"command\":\"pause\",\"id\":1}", tap(t.playPause));
        assertFalse(t.playPause.isEnabled());
        result(1, true, "pause");
        assertTrue(t.playPause.isEnabled());
        // Opening the break editor sends no command, which is why the break gets id 2.
        tap(t.breakButton);
        t.breakMinutes.setText("15");
        assertEquals("{\"minutes\":15,\"command\":\"break\",\"id\":2}", tap(child(t.breakEditor, 1)));
        result(2, true, "break");
        h.page("{\"type\":\"ui\",\"breakActive\":true}");
        assertEquals("PAUSA CRONOMETRADA", t.status.getText().toString());
        assertEquals("{\"command\":\"resume\",\"id\":3}", tap(t.playPause));
        result(3, true, "resume");
        assertEquals("{\"command\":\"finish-request\",\"id\":4}", tap(t.finishButton));
        // Asking to finish swaps in the decisions panel, and cancelling brings the controls back.
        assertEquals(View.VISIBLE, t.decisions.getVisibility());
        result(4, true, "finish-request");
        assertEquals("{\"command\":\"review\",\"id\":5}", tap(child(t.decisions, 2)));
        result(5, true, "review");
        assertEquals("{\"command\":\"finish-cancel\",\"id\":6}", tap(child(t.decisions, 3)));
        assertEquals(View.VISIBLE, t.controls.getVisibility());
        result(6, true, "finish-cancel");
        t.done.setText("10");
        t.correct.setText("7");
        assertEquals("{\"total\":10,\"correct\":7,\"command\":\"questions\",\"id\":7}", tap(child(t.done.getParent(), 2)));
        result(7, true, "questions");
        t.note.setText(" revisar crase ");
        // The note is sent trimmed.
        assertEquals("{\"value\":\"revisar crase\",\"command\":\"note\",\"id\":8}", tap(child(t.note.getParent(), 1)));
        result(8, true, "note");
        // Successful results clear the counts and the note.
        assertEquals("", t.done.getText().toString() + t.note.getText());
    }

    @Test public void waitingRules() throws Exception {
        tap(t.playPause);
        // While pause (id 1) waits, a second tap sends nothing and a result carrying id 2 is
        // ignored; only the 8 s wait re-enables the button, with a feedback message.
        assertEquals("mark", tap(t.finishButton));
        result(2, true, "pause");
        assertFalse(t.playPause.isEnabled());
        h.advance(8000);
        assertTrue(t.playPause.isEnabled());
        assertTrue(t.feedback.getText().toString().startsWith("Sem confirmação da tela principal."));
    }

    @Test public void inputRules() throws Exception {
        View startBreak = child(t.breakEditor, 1), questions = child(t.done.getParent(), 2), saveNote = child(t.note.getParent(), 1);
        // 0, 61 and empty are each refused, so break minutes must lie in 1 to 60.
        for (String minutes : new String[]{"0", "61", ""}) {
            t.breakMinutes.setText(minutes);
            assertEquals("mark", tap(startBreak));
            assertEquals("Informe 1 a 60 minutos.", t.feedback.getText().toString());
        }
        // Refused counts: none done, more than a million done, more correct than done, and
        // negative correct.
        for (String[] counts : new String[][]{{"0", "0"}, {"1000001", "1"}, {"5", "6"}, {"5", "-1"}}) {
            t.done.setText(counts[0]);
            t.correct.setText(counts[1]);
            assertEquals("mark", tap(questions));
            assertEquals("Confira feitas e certas.", t.feedback.getText().toString());
        }
        t.note.setText("  ");
        assertEquals("mark", tap(saveNote));
        assertEquals("Escreva uma observação.", t.feedback.getText().toString());
        t.done.setText("5");
        t.correct.setText("5");
        tap(questions);
        // A failed result keeps the typed counts; the ids are 1 and 2 because none of the refused
        // inputs sent a command.
        result(1, false, "questions");
        assertEquals("5", t.done.getText().toString());
        tap(questions);
        result(2, true, "questions");
        assertEquals("", t.done.getText().toString());
    }
}
