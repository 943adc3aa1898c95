// Stand-in for Google Mobile Ads' InterstitialAd (an ad service, not rebuilt here): a load readies
// it, and a shown ad closes at once, as if the user closed it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private AdListener adListener;

    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
        Log.i("Ads", "interstitial loaded");
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Unlike the real ad, which stays on screen until the user closes it, this calls onAdClosed at
     * once.
     */
    public void show() {
        loaded = false;
        Log.i("Ads", "interstitial shown");
        adListener.onAdClosed();
    }
}
