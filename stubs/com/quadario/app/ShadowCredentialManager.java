package com.quadario.app;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's sign-in service (its Google accounts and Google Play services), which is not
 * rebuilt here: a Robolectric shadow of the platform CredentialManager that answers getCredential on the
 * given executor with a Google ID token credential for the account set on it, or with "no credential".
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    /** The ID token of the phone's Google account; null when the phone has none. */
    public static String accountIdToken;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String idToken = accountIdToken;
        executor.execute(() -> {
            if (idToken == null) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account"));
                return;
            }
            GoogleIdTokenCredential account = new GoogleIdTokenCredential("student@quadario.com", idToken, null, null, null, null, null);
            callback.onResult(new GetCredentialResponse(new Credential(account.getType(), account.getData())));
        });
    }
}
