/*
 * Obtains a Google ID token by two routes: begin runs an in-app Credential Manager request and
 * reports through a Result callback, while finish validates a deep-link intent whose encrypted
 * payload must match the state, expiry and key held in the PREFS preferences file. The
 * cancellation field allows one picker at a time, and clear cancels it, wipes the pending
 * preferences and resets credential state. Whichever route completes sets wasNewUser.
 */
package com.quadario.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Google sign-in via Credential Manager, plus the deep-link callback that delivers an encrypted ID token bound to a stored state. */
final class NativeGoogleAuth {
  static final String PREFS = "native_google_pending";
  /**
   * Non-null only while a picker request is in flight; it doubles as the identity of the current
   * attempt.
   */
  private CancellationSignal cancellation;
  boolean wasNewUser;

  interface Result { void success(String idToken); void failure(String message); }
  void begin(Activity a, Result result) {
    // Rejects a second call instead of cancelling the open picker.
    if (cancellation != null) { result.failure("O seletor Google já está aberto. Conclua ou cancele a tentativa anterior."); return; }
    CredentialManager manager = CredentialManager.create(a);
    GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(BuildConfig.GOOGLE_WEB_CLIENT_ID).build(); GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build(); CancellationSignal attempt = new CancellationSignal(); cancellation = attempt;
    // Each callback ignores results once cancellation no longer points at this attempt, so a reply
    // to a cleared or superseded request never reaches the Result. Callbacks run on the UI thread
    // via runOnUiThread. Only a CustomCredential of the Google ID token type is accepted, and any
    // other credential or parsing exception becomes the generic failure.
    manager.getCredentialAsync(a, request, attempt, a::runOnUiThread, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() { public void onResult(GetCredentialResponse r) { if (cancellation != attempt) return; cancellation = null; try { if (!(r.getCredential() instanceof CustomCredential c) || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType())) throw new SecurityException(); String token = GoogleIdTokenCredential.createFrom(c.getData()).getIdToken(); wasNewUser = false; result.success(token); } catch (Exception e) { result.failure("Não foi possível validar a conta Google. Tente novamente."); } } public void onError(GetCredentialException e) { if (cancellation != attempt) return; cancellation = null; result.failure(e instanceof GetCredentialCancellationException ? "Entrada cancelada. Toque em Entrar com Google para tentar novamente." : e instanceof NoCredentialException ? "Nenhuma conta Google disponível. Verifique as contas e o Google Play Services do aparelho." : "O Google não conseguiu abrir o seletor. Confira o Google Play Services e tente novamente."); } });
  }
  void clear(Context context) {
    // Cancelling here also makes any late callback from that attempt a no-op, because the identity
    // check in begin fails.
    if (cancellation != null) { cancellation.cancel(); cancellation = null; }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    // Clearing errors are deliberately swallowed; the callback runs on whatever thread completes
    // it.
    CredentialManager.create(context).clearCredentialStateAsync(new ClearCredentialStateRequest(), null, Runnable::run, new CredentialManagerCallback<Void, ClearCredentialException>() { public void onResult(Void unused) {} public void onError(ClearCredentialException e) {} });
  }
  String finish(Context context, Intent intent) throws Exception {
    Uri uri = intent.getData();
    if (uri == null || !"quadario".equals(uri.getScheme()) || !"auth".equals(uri.getHost())) throw new SecurityException();
    SharedPreferences pending = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); String state = pending.getString("state", ""); String returnedState = uri.getQueryParameter("state");
    // An empty stored state always fails, so a callback arriving with nothing pending is rejected
    // even if its state parameter is empty.
    if (state.isEmpty() || returnedState == null || !MessageDigest.isEqual(state.getBytes(StandardCharsets.UTF_8), returnedState.getBytes(StandardCharsets.UTF_8))) throw new SecurityException();
    // A missing expiry defaults to 0 and so counts as expired. The pending data is wiped so that
    // state cannot be retried.
    if (pending.getLong("expires", 0) < System.currentTimeMillis()) { pending.edit().clear().commit(); throw new SecurityException(); }
    // The payload extra takes precedence over the URI fragment, and anything over 16000 characters
    // is refused before decoding.
    String fragment = intent.getStringExtra("payload"); if (fragment == null && uri.getFragment() != null) fragment = uri.getFragment(); if (fragment == null || fragment.length() > 16000) throw new SecurityException();
    JSONObject envelope = new JSONObject(new String(AuthEnvelope.decode(fragment), StandardCharsets.UTF_8));
    // Decryption uses the stored key together with the returned state.
    JSONObject payload = new JSONObject(AuthEnvelope.decrypt(pending.getString("key", ""), envelope.getString("key"), envelope.getString("iv"), envelope.getString("data"), returnedState));
    // createdAt must be within 600000 ms (10 minutes) either way; a payload created 11 minutes ago
    // gives 660000 and fails.
    if (!state.equals(payload.getString("state")) || Math.abs(System.currentTimeMillis() - payload.getLong("createdAt")) > 600000) throw new SecurityException();
    // Pending data is cleared only after every check passes, making the stored state single-use.
    String token = payload.getString("idToken"); wasNewUser = payload.optBoolean("isNewUser", false); if (token.length() < 100 || token.length() > 12000) throw new SecurityException(); pending.edit().clear().commit(); return token;
  }
}
