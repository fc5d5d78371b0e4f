package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** Stand-in for AdMob's MobileAds: no ad network is reached; it only logs the start. */
public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("MobileAds", "initialized for " + context.getPackageName());
    }
}
