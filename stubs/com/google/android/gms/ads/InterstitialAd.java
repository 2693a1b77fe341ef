/*
 * Stand-in for the Google Mobile Ads InterstitialAd. No ad is fetched or shown: loadAd makes it
 * loaded, and show() unloads it and tells the listener the ad was closed, as a closed ad would.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.d("InterstitialAd", "stand-in ad shown for " + adUnitId);
        loaded = false;
        if (listener != null)
            listener.onAdClosed();
    }
}
