/*
 * The prompt's "改用应用密码" button: a click answers the stored authenticate call false, so the
 * Dart side can ask for the app password instead.
 */
package com.cydevia.miniapi;

import android.content.DialogInterface;

public final class FallbackClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    // The number only tells the button's two call sites apart.
    public FallbackClickListener(MainActivity activity, int site) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AuthenticationCallback.answer(activity, false);
    }
}
