package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/** Stand-in for AdMob's banner view: shows no ad; it keeps the last request asked of it. */
public class AdView extends View {
    private AdRequest lastRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        Log.i("AdView", "banner requested");
    }

    public AdRequest getLastRequest() {
        return lastRequest;
    }
}
