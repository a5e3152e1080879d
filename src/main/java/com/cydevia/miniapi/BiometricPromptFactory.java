/*
 * Makes the builder for authenticate's system prompt.
 */
package com.cydevia.miniapi;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

public final class BiometricPromptFactory {
    private BiometricPromptFactory() {
    }

    // A prompt is built on a thread with a Looper, as Android's UI classes expect: a thread without
    // one gets one here, and the UI thread, which has one, is left as it is.
    public static void prepare() {
        if (Looper.myLooper() == null) Looper.prepare();
    }

    public static BiometricPrompt.Builder createBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }
}
