/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only.
 * The banner is one plain solid block of its size; a load finishes later on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x30, 0x60, 0xc0));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Always succeeds without any request: onAdFailedToLoad is never called and onAdLoaded follows
     * on a later main-loop turn.
     */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner loadAd " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void pause() {
        Log.i("Ads", "banner pause");
    }

    public void resume() {
        Log.i("Ads", "banner resume");
    }

    public void destroy() {
        Log.i("Ads", "banner destroy");
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the banner keeps its full size.
        setMeasuredDimension(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext()));
    }
}
