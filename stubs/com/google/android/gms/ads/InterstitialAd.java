package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import standin.PerApp;

/**
 * Stand-in for AdMob's InterstitialAd: shows no ad. A load succeeds at once; a loaded ad shows
 * once, logs "interstitial shown" under the tag InterstitialAd, then closes, which calls the
 * listener's onAdClosed on the main thread. It keeps the last request asked of it.
 */
public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private AdRequest lastRequest;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        loaded = true;
    }

    public AdRequest getLastRequest() {
        return lastRequest;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.i("InterstitialAd", "interstitial shown");
        if (adListener != null) {
            PerApp.post(adListener::onAdClosed);
        }
    }
}
