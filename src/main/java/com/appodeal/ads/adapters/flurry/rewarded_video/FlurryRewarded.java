/*
 * Loads a Flurry full-screen ad for a rewarded placement and displays it on request, with
 * FlurryRewardedListener turning its events, including video completion, into rewarded callbacks.
 * load creates the ad for params.adSpaceName, applies targeting, attaches the listener and starts
 * the fetch. show displays the ad only if it is ready and otherwise reports failure. The weakly
 * held activity feeds the expiry check in onAppStateChanged, which stops applying after show sets
 * isShown. onDestroy destroys the ad and clears the references.
 */
package com.appodeal.ads.adapters.flurry.rewarded_video;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appodeal.ads.adapters.flurry.FlurryNetwork;
import com.appodeal.ads.unified.UnifiedRewarded;
import com.appodeal.ads.unified.UnifiedRewardedCallback;
import com.appodeal.ads.unified.UnifiedRewardedParams;
import com.appodeal.ads.utils.app.AppState;
import com.flurry.android.ads.FlurryAdInterstitial;

import java.lang.ref.WeakReference;

public class FlurryRewarded extends UnifiedRewarded<FlurryNetwork.RequestParams> {

    private FlurryAdInterstitial rewardedVideoAd;
    private boolean isShown = false;
    /**
     * A weak reference, so this adapter does not pin the activity, and the reference is used only
     * for the expiry decision.
     */
    private WeakReference<Activity> weakActivity;

    @Override
    public void load(@NonNull Activity activity,
                     @NonNull UnifiedRewardedParams contextProvider,
                     @NonNull FlurryNetwork.RequestParams params,
                     @NonNull UnifiedRewardedCallback callback) throws Exception {
        weakActivity = new WeakReference<>(activity);

        rewardedVideoAd = new FlurryAdInterstitial(activity, params.adSpaceName);
        rewardedVideoAd.setTargeting(params.adTargeting);
        // Attached before fetchAd so that load results reach the callback.
        rewardedVideoAd.setListener(new FlurryRewardedListener(callback));
        rewardedVideoAd.fetchAd();
    }

    @Override
    public void onAppStateChanged(@Nullable Activity activity,
                                  @NonNull AppState state,
                                  @NonNull UnifiedRewardedCallback callback,
                                  boolean adVisible) {
        super.onAppStateChanged(activity, state, callback, adVisible);
        // Once the ad has been displayed, isShown is true and no expiry is reported.
        if (!isShown && FlurryNetwork.shouldExpireOnAppStateChange(weakActivity, activity, state, adVisible)) {
            callback.onAdExpired();
        }
    }

    @Override
    public void onDestroy() {
        // After this, show reports onAdShowFailed because the ad field is null.
        weakActivity = null;
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
    }

    @Override
    public void show(@NonNull Activity activity, @NonNull UnifiedRewardedCallback callback) {
        // A null or not-ready ad leads to onAdShowFailed without changing isShown.
        if (rewardedVideoAd != null && rewardedVideoAd.isReady()) {
            // Marked before displaying, so state changes while the ad is on screen are not treated
            // as expiry.
            isShown = true;
            rewardedVideoAd.displayAd();
        } else {
            callback.onAdShowFailed();
        }
    }
}
