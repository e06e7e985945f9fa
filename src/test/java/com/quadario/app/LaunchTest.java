/*
 * Checks that launching attaches the service's WebView to MainActivity and loads the site, that a
 * detached WebView is reattached on resume, and that commands reach the page once the bridge is
 * acknowledged.
 */
package com.quadario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchAttachesTheWebViewAndOpensTheBridge() throws Exception {
        AppHarness h = new AppHarness().launch();
        assertSame(h.activity.root, h.service.web.getParent());
        assertEquals("https://quadario.com/", h.web().getLastLoadedUrl());
        h.service.detachWeb();
        h.controller.pause().resume();
        assertSame(h.activity.root, h.service.web.getParent());
        h.finishPage(true);
        // sendCommand reports delivery, and the page receives the command as an el-native-command
        // event.
        assertTrue(h.service.sendCommand(new JSONObject().put("command", "pause")));
        assertTrue(h.lastEvent().startsWith("window.dispatchEvent(new CustomEvent('el-native-command',"));
    }
}
