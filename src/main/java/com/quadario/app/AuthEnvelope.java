/*
 * Decrypts a hybrid-encrypted message. An RSA private key recovers a symmetric session key, and
 * that key opens an AES-GCM ciphertext whose plaintext comes back as UTF-8 text. Every input
 * passes through decode, and encode is its inverse, omitting padding.
 */
package com.quadario.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class AuthEnvelope {
    public static byte[] decode(String value) {
        // Uses the URL-safe alphabet, so input containing '+' or '/' fails with
        // IllegalArgumentException, while missing '=' padding is accepted.
        return Base64.getUrlDecoder().decode(value);
    }

    public static String encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    // Unwraps an AES-256 key with RSA-OAEP (SHA-256), then decrypts the AES-GCM payload bound to the given AAD.
    public static String decrypt(String privateKeyBase64, String wrappedKey, String ivBase64, String ciphertextBase64, String aad) throws Exception {
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decode(privateKeyBase64)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] sessionKey = rsa.doFinal(decode(wrappedKey));
        byte[] iv = decode(ivBase64);
        // Only a 32-byte (AES-256) key and a 12-byte IV pass. Any other size is rejected before
        // the GCM cipher is set up.
        if (sessionKey.length != 32 || iv.length != 12) {
            throw new GeneralSecurityException("Invalid envelope");
        }
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new GCMParameterSpec(128, iv));
        // The AAD must be fed before doFinal. If the aad string differs from the one used when
        // encrypting, the 128-bit tag check fails and doFinal throws AEADBadTagException.
        gcm.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return new String(gcm.doFinal(decode(ciphertextBase64)), StandardCharsets.UTF_8);
    }
}
