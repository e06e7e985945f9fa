/*
 * Checks the two ways a Google ID token reaches the page: the account picker, answered by
 * ShadowCredentialManager, and a deep link carrying a sealed envelope. Deep-link tests store a key
 * pair, a state and an expiry with store, seal a payload with envelope, and hand the link to
 * MainActivity as a new intent.
 */
package com.quadario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    /**
     * Each test gets a fresh app whose page has loaded and acknowledged the bridge, so page
     * messages and dispatched events flow from the start.
     */
    final AppHarness h = new AppHarness().launch().finishPage(true);
    static final String TOKEN = "t".repeat(120);

    @Test public void pickerTokenIsDeliveredUntilConsumed() {
        ShadowCredentialManager.accountIdToken = "id-token-of-the-account";
        h.page("{\"type\":\"google-login\"}");
        assertTrue(h.lastEvent().contains("'el-native-google',{detail:{idToken:\"id-token-of-the-account\",isNewUser:false}}"));
        // After the page reports the token consumed, a later ready message must dispatch nothing,
        // so mark is still the last script run.
        h.page("{\"type\":\"google-consumed\"}");
        h.mark();
        h.page("{\"type\":\"ready\"}");
        assertEquals("mark", h.lastEvent());
    }

    @Test public void noAccountGivesAnError() {
        ShadowCredentialManager.accountIdToken = null;
        h.page("{\"type\":\"google-login\"}");
        assertTrue(h.lastEvent().contains("el-native-google-error',{detail:{message:\"Nenhuma conta Google disponível"));
    }

    @Test public void deepLinkDeliversTheDecryptedToken() throws Exception {
        KeyPair keys = store("s1", 60_000);
        Intent link = link("s1", envelope(keys, "s1", "s1", System.currentTimeMillis(), TOKEN));
        h.controller.newIntent(link);
        h.idle();
        assertTrue(h.lastEvent().contains("{idToken:\"" + TOKEN + "\",isNewUser:true}"));
        // A successful link empties the stored state, key and expiry, and the intent's data is
        // cleared.
        assertTrue(h.app.getSharedPreferences(NativeGoogleAuth.PREFS, Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(link.getData());
    }

    @Test public void deepLinkRejections() throws Exception {
        long now = System.currentTimeMillis();
        KeyPair keys = store("s1", 60_000);
        // Four failures in turn: the link's state differs from the stored one, the payload is
        // sealed under an AAD other than the state, the token has 99 characters against TOKEN's
        // 120, and the stored expiry lies 1 ms in the past.
        reject(link("s2", envelope(keys, "s1", "s1", now, TOKEN)));
        reject(link("s1", envelope(keys, "other", "s1", now, TOKEN)));
        reject(link("s1", envelope(keys, "s1", "s1", now, "t".repeat(99))));
        reject(link("s1", envelope(store("s1", -1), "s1", "s1", now, TOKEN)));
    }

    /**
     * Marks first, so the error found afterwards was dispatched for this link, then checks that no
     * token was kept waiting for the page.
     */
    void reject(Intent link) {
        h.mark();
        h.controller.newIntent(link);
        h.idle();
        assertTrue(h.lastEvent().contains("el-native-google-error"));
        assertNull(h.service.pendingGoogleToken);
    }

    KeyPair store(String state, long expiresIn) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The private key is stored in its encoded PKCS#8 form; commit writes synchronously, so
        // the next intent sees these values.
        h.app.getSharedPreferences(NativeGoogleAuth.PREFS, Context.MODE_PRIVATE).edit().putString("state", state)
                .putString("key", AuthEnvelope.encode(keys.getPrivate().getEncoded()))
                .putLong("expires", System.currentTimeMillis() + expiresIn).commit();
        return keys;
    }

    static Intent link(String state, String envelope) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("quadario://auth?state=" + state + "#" + envelope));
    }

    /** Seals the payload as the sender does: AES-256-GCM under the AAD, its key wrapped with RSA-OAEP SHA-256. */
    static String envelope(KeyPair keys, String aad, String state, long createdAt, String token) throws Exception {
        byte[] key = new byte[32], iv = new byte[12];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The AAD is bound into the 128-bit tag, and opening the payload needs the same bytes; the
        // 'other' case in deepLinkRejections relies on this.
        gcm.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        String payload = new JSONObject().put("state", state).put("createdAt", createdAt).put("idToken", token).put("isNewUser", true).toString();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // SHA-256 is named for both the OAEP digest and MGF1, because the bare OAEPPadding
        // transformation otherwise defaults to SHA-1.
        rsa.init(Cipher.ENCRYPT_MODE, keys.getPublic(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        JSONObject sealed = new JSONObject().put("key", AuthEnvelope.encode(rsa.doFinal(key))).put("iv", AuthEnvelope.encode(iv))
                .put("data", AuthEnvelope.encode(gcm.doFinal(payload.getBytes(StandardCharsets.UTF_8))));
        // The JSON is encoded once more so that it travels as the single fragment of the link.
        return AuthEnvelope.encode(sealed.toString().getBytes(StandardCharsets.UTF_8));
    }
}
