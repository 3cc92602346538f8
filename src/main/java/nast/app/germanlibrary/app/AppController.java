/*
 * Application subclass that sets up shared services once per process and exposes them through a
 * static instance. onCreate stores the instance, starts Mobile Ads, Firebase Analytics and Fresco,
 * and begins loading an interstitial ad. A lazily built Volley queue serves network requests, and
 * isNetworkAvailable reports connectivity. The interstitial field moves between a loaded ad and
 * null: it fills when an ad loads, empties when that ad is shown, and fills again from the reload
 * that follows dismissal.
 */
package nast.app.germanlibrary.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.facebook.drawee.backends.pipeline.Fresco;

public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();
    /**
     * Assigned in onCreate, so getInstance returns null for any call made before the Application
     * has been created.
     */
    public static AppController instance;
    public InterstitialAd interstitialAd;
    public RequestQueue requestQueue;
    public FirebaseAnalytics firebaseAnalytics;

    public static synchronized AppController getInstance() {
        return instance;
    }

    public static void logInitStatus(InitializationStatus initializationStatus) {
        Log.d("mal", "MobileAds " + initializationStatus);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so that classes in secondary dex
        // files can be loaded during startup on pre-Lollipop devices.
        MultiDex.install(this);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Every queued request carries the same tag, which Volley's cancelAll(tag) can match to
        // drop them as a group.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        // Built on first use with the application context, so the queue is not tied to any single
        // activity; later calls reuse it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the manager is missing, when there is no active network, or when the
        // active network is not connected.
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public final void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // A failed load changes nothing here: interstitialAd keeps its previous value.
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                super.onAdLoaded(ad);
                // The loaded ad is kept until it is shown; showInterstitialAd reads this field.
                interstitialAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("mal", "The ad was dismissed.");
                        // Reloading after dismissal keeps a fresh ad ready for the next
                        // showInterstitialAd call.
                        loadInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d("mal", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared as soon as the ad appears, so the same ad object is never shown
                        // twice; the field stays null until the reload triggered by dismissal
                        // completes.
                        interstitialAd = null;
                        Log.d("mal", "The ad was shown.");
                    }
                });
            }
        });

    }

    public void showInterstitialAd(Activity context) {
        Log.d("mal", "showInterstitialAd " + (interstitialAd != null));
        // When no ad is loaded the call does nothing, so callers need not check first.
        if (interstitialAd != null) {
            interstitialAd.show(context);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so code reached during the rest of startup can already use
        // getInstance.
        instance = this;
        MobileAds.initialize(this, AppController::logInitStatus);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Fresco.initialize(this);
        loadInterstitialAd();
    }
}
