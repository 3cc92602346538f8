package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only what the
 * app calls, enough for its own ad flow to run.
 */
public class InterstitialAd {
    private FullScreenContentCallback fullScreenContentCallback;

    /** Loading always succeeds: the callback gets a new ad at once. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        // Called at once and never failing; the real SDK answers later and can fail.
        callback.onAdLoaded(new InterstitialAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /** Showing logs the ad, then reports it shown and, as the user closes it, dismissed. */
    public void show(Activity activity) {
        Log.i("Ads", "stand-in interstitial shown over " + activity.getClass().getSimpleName());
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdShowedFullScreenContent();
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        }
    }
}
