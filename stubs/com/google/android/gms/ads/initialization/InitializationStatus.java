package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only what the
 * app calls, enough for its own ad flow to run.
 */
public class InitializationStatus {
    @Override
    public String toString() {
        return "stand-in ready";
    }
}
