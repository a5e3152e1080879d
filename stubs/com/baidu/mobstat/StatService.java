/*
 * Stand-in for the Baidu statistics service: it keeps what the app gives it and sends nothing.
 */
package com.baidu.mobstat;

import android.content.Context;

public final class StatService {
    public static String appVersionName;
    // The two flags of the last autoTrace call, in the order given; null until it is called.
    public static boolean[] autoTrace;

    private StatService() {
    }

    public static void setAppVersionName(Context context, String name) {
        appVersionName = name;
    }

    public static void autoTrace(Context context, boolean first, boolean second) {
        autoTrace = new boolean[] {first, second};
    }
}
