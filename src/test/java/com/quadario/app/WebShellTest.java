/*
 * Checks which URLs the WebView keeps and which it hands to other apps, the back button, and the
 * retries of the page bridge. The harness is launched without finishing the page, so tests that
 * need the bridge call finishPage themselves; request feeds a stub WebResourceRequest to the
 * WebViewClient directly, and opened reads the next activity the app started.
 */
package com.quadario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    final AppHarness h = new AppHarness().launch();

    /**
     * A GET with a user gesture and no redirect; only the URL and the main-frame flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    boolean override(String url, boolean mainFrame) {
        return h.web().getWebViewClient().shouldOverrideUrlLoading(h.service.web, request(url, mainFrame));
    }

    String opened() {
        Intent next = shadowOf(h.app).getNextStartedActivity();
        // Action and data of the next started activity, or null when none was started.
        return next == null ? null : next.getAction() + " " + next.getDataString();
    }

    @Test public void trustedLinksStayAndOthersOpenOutside() {
        assertFalse(override("https://quadario.com/plano", true));
        assertNull(opened());
        assertTrue(override("https://example.com/a", true));
        assertEquals(Intent.ACTION_VIEW + " https://example.com/a", opened());
        // A page start on an outside URL is handed out as well.
        h.web().getWebViewClient().onPageStarted(h.service.web, "https://example.com/b", null);
        assertEquals(Intent.ACTION_VIEW + " https://example.com/b", opened());
        Message created = Message.obtain(new Handler(Looper.getMainLooper()));
        created.obj = h.service.web.new WebViewTransport();
        // A new window gets its own WebView whose client opens the URL outside, even on the app's
        // own host; the popup is destroyed once the looper runs.
        assertTrue(h.web().getWebChromeClient().onCreateWindow(h.service.web, false, true, created));
        WebView popup = ((WebView.WebViewTransport) created.obj).getWebView();
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://quadario.com/p", true)));
        h.idle();
        assertEquals(Intent.ACTION_VIEW + " https://quadario.com/p", opened());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test public void linkRules() {
        // The explicit default port 443 counts as the app's host, and a subframe load to another
        // host stays.
        assertFalse(override("https://quadario.com:443/a", true));
        assertFalse(override("https://example.com/frame", false));
        // A different port, plain http, a subdomain or another scheme leaves the WebView through
        // ACTION_VIEW.
        for (String outside : new String[]{"https://quadario.com:8443/a", "http://quadario.com/a", "https://www.quadario.com/a", "mailto:a@quadario.com"}) {
            assertTrue(override(outside, true));
            assertEquals(Intent.ACTION_VIEW + " " + outside, opened());
        }
        // intent: and javascript: URLs are swallowed without opening anything.
        assertTrue(override("intent://scan#Intent;end", true));
        assertTrue(override("javascript:alert(1)", true));
        assertNull(opened());
        h.finishPage(true);
        // With activity checking on, no activity resolves the link, so starting it fails and the
        // failure is reported both to the page and as a toast.
        shadowOf(h.app).checkActivities(true);
        assertTrue(override("https://example.com/none", true));
        assertTrue(h.lastEvent().contains("Nenhum aplicativo disponível para abrir esse link."));
        assertEquals("Nenhum aplicativo disponível para abrir esse link.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backGoesBackInHistoryUnlessTheOverlayIsOpen() {
        h.finishPage(true);
        h.web().setCanGoBack(true);
        // With history, back goes back in the WebView; with the overlay open it moves the task to
        // the back instead.
        h.activity.onBackPressed();
        assertEquals(1, h.web().getGoBackInvocations());
        assertFalse(shadowOf(h.activity).isTaskMovedToBack());
        h.openOverlay();
        h.activity.onBackPressed();
        assertEquals(1, h.web().getGoBackInvocations());
        assertTrue(shadowOf(h.activity).isTaskMovedToBack());
    }

    @Test public void bridgeRetriesUntilAcknowledged() {
        h.finishPage(false);
        // Without an ack, a second port is offered after 900 ms; after the ack no more are made.
        h.advance(900);
        assertEquals(2, h.web().getCreatedPorts().size());
        h.page("{\"type\":\"bridge-ack\"}");
        assertTrue(h.service.bridgeAcknowledged);
        h.web().getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        h.advance(5000);
        assertEquals(2, h.web().getCreatedPorts().size());
    }

    @Test public void bridgeRules() {
        h.finishPage(false);
        for (int i = 0; i < 6; i++) {
            h.web().getLastEvaluatedJavascriptCallback().onReceiveValue(null);
            h.advance(900);
        }
        // Six unanswered rounds still make only five ports.
        assertEquals(5, h.web().getCreatedPorts().size());
        // An ack on the fourth, older port is ignored; only the newest port's ack counts.
        h.web().getCreatedPorts().get(3)[1].postMessage(new WebMessage("{\"type\":\"bridge-ack\"}"));
        assertFalse(h.service.bridgeAcknowledged);
        h.page("{\"type\":\"bridge-ack\"}");
        assertTrue(h.service.bridgeAcknowledged);
    }
}
