/*
 * Loads a Flurry full-screen ad for an interstitial placement and displays it when asked, with
 * FlurryInterstitialListener relaying the ad's events to the callback. load must run before show,
 * because show reports failure while the ad field is null or not yet ready. The activity is held
 * only weakly, and onAppStateChanged passes it to FlurryNetwork to decide whether the ad has
 * expired. The isShown flag, set by show, stops that expiry from firing once the ad has been
 * displayed. onDestroy releases the ad.
 */
package com.appodeal.ads.adapters.flurry.interstitial;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appodeal.ads.adapters.flurry.FlurryNetwork;
import com.appodeal.ads.unified.UnifiedInterstitial;
import com.appodeal.ads.unified.UnifiedInterstitialCallback;
import com.appodeal.ads.unified.UnifiedInterstitialParams;
import com.appodeal.ads.utils.app.AppState;
import com.flurry.android.ads.FlurryAdInterstitial;

import java.lang.ref.WeakReference;

public class FlurryInterstitial extends UnifiedInterstitial<FlurryNetwork.RequestParams> {

    private FlurryAdInterstitial interstitialAd;
    private boolean isShown = false;
    /**
     * Held weakly so that this adapter alone does not keep the activity from being collected, and
     * compared against later activities in the expiry check.
     */
    private WeakReference<Activity> weakActivity;

    @Override
    public void load(@NonNull Activity activity,
                     @NonNull UnifiedInterstitialParams contextProvider,
                     @NonNull FlurryNetwork.RequestParams params,
                     @NonNull UnifiedInterstitialCallback callback) throws Exception {
        weakActivity = new WeakReference<>(activity);

        interstitialAd = new FlurryAdInterstitial(activity, params.adSpaceName);
        interstitialAd.setTargeting(params.adTargeting);
        // The listener is attached before fetchAd, so the fetch outcome and later display events
        // have a receiver.
        interstitialAd.setListener(new FlurryInterstitialListener(callback));
        interstitialAd.fetchAd();
    }

    @Override
    public void onAppStateChanged(@Nullable Activity activity,
                                  @NonNull AppState state,
                                  @NonNull UnifiedInterstitialCallback callback,
                                  boolean adVisible) {
        super.onAppStateChanged(activity, state, callback, adVisible);
        // Expiry is reported only for an ad not yet displayed. Whether the state change should
        // expire it is left to FlurryNetwork, given the stored and current activity.
        if (!isShown && FlurryNetwork.shouldExpireOnAppStateChange(weakActivity, activity, state, adVisible)) {
            callback.onAdExpired();
        }
    }

    @Override
    public void onDestroy() {
        // Once both fields are cleared, a later show finds no ad and reports onAdShowFailed.
        weakActivity = null;
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public void show(@NonNull Activity activity, @NonNull UnifiedInterstitialCallback callback) {
        // A missing, destroyed or not-yet-fetched ad takes the else branch, and isShown stays
        // false.
        if (interstitialAd != null && interstitialAd.isReady()) {
            // Set before displayAd so that app state changes during display no longer trigger
            // onAdExpired.
            isShown = true;
            interstitialAd.displayAd();
        } else {
            callback.onAdShowFailed();
        }
    }
}
