/*
 * Runs a game activity that takes commands from the game through its window title and turns them
 * into ad actions. CommandPoller is started in onResume and stopped in onPause. It reads the title
 * every 500 ms on the main thread and, when the value changes, shows or hides a bottom banner; for
 * "interstitial" it either asks for a store rating (while none is recorded) or shows a full-screen
 * ad. The banner and interstitial are built only on a configuration change that reports a portrait
 * or square screen. Flags shared by the poller and the ad listeners keep calls valid before the
 * ads exist or finish loading.
 */
package org.fenvedor.spatium;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import util.Logger;

import org.libsdl.app.SDLActivity;

public class AdActivity extends GameActivity {
    // The game passes commands through the window title; this polls it periodically.
    public class CommandPoller implements Runnable {
        /**
         * Opens the store listing through the market: scheme and falls back to the web listing
         * when no app handles that intent; the stored rate of 1 keeps later interstitial commands
         * from showing the dialog again.
         */
        private void onRateAccepted(SharedPreferences prefs, DialogInterface dialog, int id) {
            final String packageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            prefs.edit().putInt("rate", 1).apply();        // 1 -> Rated
        }

        private static void onRateDeclined(SharedPreferences prefs, DialogInterface dialog, int id) {
            prefs.edit().putInt("rate", -1).apply();   // -1 -> Don't ask again
        }

        private static void onRateLater(SharedPreferences prefs, DialogInterface dialog, int id) {
            prefs.edit().putInt("rate", -1).apply();   // -1 -> Don't ask again
        }

        @Override
        public void run() {
            // Commands act on change only: the same title seen on consecutive polls is handled
            // once, and since lastCommand survives pause and resume, a title left unchanged across
            // a resume is not replayed.
            String currentCommand = getTitle().toString();

            // Check if the current command is different from the last one
            if (!currentCommand.equals(lastCommand)) {
                Logger.log("Command: " + currentCommand);

                switch (currentCommand) {

                case "banner":
                    postShowBanner();
                    break;

                case "no_banner":
                    postHideBanner();
                    break;

                case "interstitial": {
                    SharedPreferences prefs = getSharedPreferences("spatium", Context.MODE_PRIVATE);
                    int rate = prefs.getInt("rate", 0);
                    // A rate of 0 means no choice yet, so this command shows the dialog instead of
                    // an ad; every button stores a nonzero value and the dialog cannot be
                    // dismissed without a button, so the next interstitial command takes the ad
                    // path.
                    if (rate == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AdActivity.this);
                        builder.setMessage("If you enjoy playing, would you mind taking a moment to rate it? Thanks for your support!");
                        builder.setTitle("Rate this app");
                        builder.setPositiveButton("Rate", (dialog, id) -> onRateAccepted(prefs, dialog, id));
                        builder.setNeutralButton("No", (dialog, id) -> onRateDeclined(prefs, dialog, id));
                        builder.setNegativeButton("Later", (dialog, id) -> onRateLater(prefs, dialog, id));
                        builder.setCancelable(false);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // Because this runs on the main thread, the refresh posted by
                        // isInterstitialLoaded runs at once, so the check sees the ad's current
                        // state; the banner is shown whether or not an ad was shown.
                        if (isInterstitialLoaded()) postShowInterstitial();
                        postShowBanner();
                    }
                }
                break;

                }
            }
            lastCommand = currentCommand;

            // Rescheduling at the end keeps polling every 500 ms until onPause removes this
            // callback.
            handler.postDelayed(this, 500);
        }
    }

    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    private boolean allowBanner = true;
    private String bannerAdUnitId = "ca-app-pub-0000000000000000/0000000000";
    private String interstitialAdUnitId = "ca-app-pub-0000000000000000/1111111111";
    private AdView bannerView;
    private AdRequest bannerRequest;
    private InterstitialAd interstitialAd;
    /**
     * Last requested banner visibility, recorded even before loading so onAdLoaded can apply it.
     */
    private boolean bannerShown = true;
    /**
     * Set only by the banner listener; guards every bannerView access in showBanner and
     * hideBanner, which may run before the view exists.
     */
    private boolean bannerLoaded = false;
    private boolean interstitialLoaded = false;
    /**
     * True once interstitialAd exists; checked before any call on it.
     */
    private boolean interstitialCreated = false;
    private Handler handler;
    private CommandPoller commandPoller;
    /**
     * Pixels from the system dimension resource, or 0 when it is absent; subtracted so the banner
     * sits above the bottom edge.
     */
    private int statusBarHeight = 0;
    private String lastCommand = "";

    private void postShowInterstitial() {
        runOnUiThread(this::showInterstitialIfLoaded);
    }

    private void postRefreshInterstitialState() {
        Logger.log("updateInterstitialState");
        runOnUiThread(this::refreshInterstitialState);
    }

    private void postCreateBanner() {
        runOnUiThread(this::createBanner);
    }

    /**
     * Returns the cached flag after posting a refresh; from the main thread the refresh runs
     * before the return, from another thread the earlier value may come back.
     */
    private boolean isInterstitialLoaded() {
        Logger.log("isInterstitialLoaded");
        postRefreshInterstitialState();
        return interstitialLoaded;
    }

    private void createBanner() {
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Logger.log("createBanner " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);

        bannerView = new AdView(this);
        bannerView.setAdUnitId(bannerAdUnitId);
        bannerView.setAdSize(AdSize.BANNER);

        RelativeLayout layout = new RelativeLayout(this);

        AdSize adSize = bannerView.getAdSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Centers horizontally and places the banner at the bottom: a 1080x1920 px screen at
        // density 3 with the 320x50 dp banner (960x150 px) and a 72 px status bar gives left 540 -
        // 480 = 60 and top 1920 - 150 - 72 = 1698.
        params.leftMargin = displayMetrics.widthPixels / 2 - adSize.getWidthInPixels(this) / 2;
        params.topMargin = displayMetrics.heightPixels - adSize.getHeightInPixels(this) - statusBarHeight;

        bannerRequest = new AdRequest.Builder().build();

        bannerView.loadAd(bannerRequest);
        layout.addView(bannerView, params);

        // The wrapper layout is added as a child of SDL's layout, next to the game's own views.
        SDLActivity.mLayout.addView(layout);

        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Logger.log("onAdLoaded");
                // Applies the visibility last requested through showBanner or hideBanner, so a
                // hide sent before loading finished is kept.
                if (bannerShown) {
                    bannerView.setVisibility(View.GONE);
                    bannerView.setVisibility(View.VISIBLE);
                } else {
                    bannerView.setVisibility(View.GONE);
                }
                bannerLoaded = true;
            }
        });
    }

    private void hideBanner() {
        // Before loading, only the flag changes and onAdLoaded applies it later.
        if (bannerLoaded) bannerView.setVisibility(View.GONE);
        bannerShown = false;
    }

    private void createInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialAdUnitId);

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialLoaded = true;
                Logger.log("interstitialAd onAdLoaded " + getTitle());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
                // Clearing the flag and pausing native code keep the game stopped while the ad
                // covers it; onAdClosed resumes it and starts loading the next ad with the same
                // request.
                interstitialLoaded = false;
                SDLActivity.nativePause();
                Logger.log("interstitialAd onAdOpened");
            }

            @Override
            public void onAdClosed() {
                SDLActivity.nativeResume();
                Logger.log("interstitialAd onAdClosed");
                interstitialAd.loadAd(adRequest);
            }
        });
        interstitialCreated = true;
    }

    private void showBanner() {
        if (bannerLoaded) bannerView.setVisibility(View.VISIBLE);
        bannerShown = true;
    }

    private void showInterstitialIfLoaded() {
        if (interstitialCreated) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                Logger.log("Ad loaded!, showing");
            } else {
                Logger.log("Ad is not loaded!, skipping");
            }
        }
    }

    private void refreshInterstitialState() {
        // Syncs the flag with the ad's own state, which can differ from the listener-driven value.
        if (interstitialCreated) interstitialLoaded = interstitialAd.isLoaded();
    }

    private void postCreateInterstitial() {
        runOnUiThread(this::createInterstitial);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.log("onConfigurationChanged " + newConfig.screenWidthDp + " " + newConfig.screenHeightDp);

        super.onConfigurationChanged(newConfig);

        // Runs at most once: this callback and runOnUiThread both run on the main thread, so
        // createBanner sets bannerView before any later check. Only a height at least equal to the
        // width qualifies, so a landscape start waits for a portrait change.
        if (newConfig.screenHeightDp >= newConfig.screenWidthDp && bannerView == null && allowBanner) {
            postCreateBanner();
            postCreateInterstitial();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, getString(AdConfig.APP_ID));
        bannerAdUnitId = getString(AdConfig.BANNER_ID);
        interstitialAdUnitId = getString(AdConfig.INTERSTITIAL_ID);

        Logger.log("onCreate " + getMainSharedObject() + " " + getMainFunction());

        // getIdentifier returns 0 when the resource is missing, leaving statusBarHeight at 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
    }

    @Override
    protected void onDestroy() {
        Logger.log("AdActivity onDestroy");

        // The banner is released before native code is told to quit and before the superclass
        // teardown.
        if (bannerView != null) bannerView.destroy();
        SDLActivity.nativeQuit();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.log("AdActivity onPause");

        if (bannerView != null) bannerView.pause();
        // Stops polling; onResume builds a new Handler and poller each time, so this removes the
        // current one.
        handler.removeCallbacks(commandPoller);

        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.log("AdActivity onResume");

        super.onResume();

        if (bannerView != null) bannerView.resume();
        // The Handler binds to the looper of the thread running onResume, the main thread, so
        // every poll and its runOnUiThread calls execute there.
        handler = new Handler();
        commandPoller = new CommandPoller();
        handler.postDelayed(commandPoller, 500);
    }

    /**
     * Public entry points that forward to the main thread, where the banner view is touched.
     */
    public void postHideBanner() {
        runOnUiThread(this::hideBanner);
    }

    public void postShowBanner() {
        runOnUiThread(this::showBanner);
    }
}
