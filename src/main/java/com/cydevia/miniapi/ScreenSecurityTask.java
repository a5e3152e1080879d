/*
 * Adds FLAG_SECURE to the activity's window when the flag is true and clears it when false.
 */
package com.cydevia.miniapi;

import android.view.WindowManager;

public final class ScreenSecurityTask implements Runnable {
    private final boolean secure;
    private final MainActivity activity;

    public ScreenSecurityTask(boolean secure, MainActivity activity) {
        this.secure = secure;
        this.activity = activity;
    }

    public ScreenSecurityTask(MainActivity activity, boolean secure) {
        this(secure, activity);
    }

    @Override
    public void run() {
        if (secure) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
