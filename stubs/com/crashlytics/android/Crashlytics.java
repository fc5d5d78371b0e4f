package com.crashlytics.android;

import android.util.Log;

/** Stand-in for Crashlytics, whose report server can't be reached: it writes to the log. */
public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user " + name);
    }
}
