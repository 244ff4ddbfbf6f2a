/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only.
 * A load finishes later on the main thread; show() opens the ad and uses it up, and the player's
 * dismissal comes back later on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial loadAd " + adUnitId);
        mainHandler.post(() -> {
            loaded = true;
            adListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The close callback follows on the next main-loop turn with no player action, and an unloaded
     * ad is silently ignored.
     */
    public void show() {
        if (!loaded) return;
        loaded = false;
        adListener.onAdOpened();
        mainHandler.post(adListener::onAdClosed);
    }
}
