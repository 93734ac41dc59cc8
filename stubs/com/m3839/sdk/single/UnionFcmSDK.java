// Stand-in for the third-party real-name / anti-addiction SDK, which no registry here serves and
// whose sign-in service can't be reached. It keeps what the app hands in and gives no verdict of its
// own, so the app's 15 s timeout turns the gate into its retry screen. Only a test's own call on
// listener gives a verdict.
package com.m3839.sdk.single;

import android.app.Activity;

public final class UnionFcmSDK {
    public static boolean debug;
    public static UnionFcmParam param;
    /** The listener of the last init, until releaseSDK. */
    public static UnionV2FcmListener listener;

    private UnionFcmSDK() {}

    public static void setDebug(boolean on) { debug = on; }

    public static void init(Activity activity, UnionFcmParam p, UnionV2FcmListener l) {
        param = p;
        listener = l;
    }

    public static void releaseSDK() { listener = null; }
}
