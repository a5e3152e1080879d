/*
 * Answers the stored authenticate call from the system prompt: true on success, false on an error
 * (the user cancelled, the signal was cancelled, lockout). A single failed try answers nothing, since
 * the prompt stays open for another.
 */
package com.cydevia.miniapi;

import android.hardware.biometrics.BiometricPrompt;

import unnamed.MethodResult;

public final class AuthenticationCallback extends BiometricPrompt.AuthenticationCallback {
    private final MainActivity activity;

    public AuthenticationCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        answer(activity, true);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        answer(activity, false);
    }

    /**
     * Takes pendingAuthCallback and clears the field before replying, so each authenticate call is
     * answered once; also used by the fallback button.
     */
    public static void answer(MainActivity activity, boolean authenticated) {
        MethodResult callback = activity.pendingAuthCallback;
        activity.pendingAuthCallback = null;
        activity.setAuthenticating(false);
        if (callback != null) callback.success(authenticated);
    }
}
