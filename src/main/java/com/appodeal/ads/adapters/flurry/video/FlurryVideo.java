/*
 * Wraps a Flurry interstitial as a video ad. load creates the interstitial for the given ad space,
 * applies targeting, attaches a FlurryVideoListener that forwards its events to the callback, and
 * starts the fetch. show displays the ad only once it reports ready, and marks it as shown. Until
 * then, app state changes may report the ad expired. onDestroy releases both the interstitial and
 * the activity reference.
 */
package com.appodeal.ads.adapters.flurry.video;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appodeal.ads.adapters.flurry.FlurryNetwork;
import com.appodeal.ads.unified.UnifiedVideo;
import com.appodeal.ads.unified.UnifiedVideoCallback;
import com.appodeal.ads.unified.UnifiedVideoParams;
import com.appodeal.ads.utils.app.AppState;
import com.flurry.android.ads.FlurryAdInterstitial;

import java.lang.ref.WeakReference;

public class FlurryVideo extends UnifiedVideo<FlurryNetwork.RequestParams> {

    private FlurryAdInterstitial videoAd;
    /**
     * Held weakly so that a loaded but unshown ad does not keep the loading activity alive; app
     * state changes compare it with the current activity.
     */
    private WeakReference<Activity> weakActivity;

    /**
     * Set in show just before display; once true, app state changes no longer expire the ad.
     */
    private boolean isShown = false;

    @Override
    public void load(@NonNull Activity activity,
                     @NonNull UnifiedVideoParams contentParams,
                     @NonNull FlurryNetwork.RequestParams data,
                     @NonNull UnifiedVideoCallback callback) throws Exception {
        weakActivity = new WeakReference<Activity>(activity);
        videoAd = new FlurryAdInterstitial(activity, data.adSpaceName);
        videoAd.setTargeting(data.adTargeting);
        videoAd.setListener(new FlurryVideoListener(callback));
        // This call only starts the fetch; the result reaches the callback later through the
        // listener, not through load.
        videoAd.fetchAd();
    }

    @Override
    public void onAppStateChanged(@Nullable Activity activity,
                                  @NonNull AppState appState,
                                  @NonNull UnifiedVideoCallback callback,
                                  boolean stateUnknown) {
        super.onAppStateChanged(activity, appState, callback, stateUnknown);
        if (!isShown) {
            if (FlurryNetwork.shouldExpireOnAppStateChange(weakActivity, activity, appState, stateUnknown)) {
                // Expiry is decided by the shared FlurryNetwork check, using the activity the ad
                // was loaded in and the new state.
                callback.onAdExpired();
            }
        }
    }

    @Override
    public void onDestroy() {
        weakActivity = null;
        if (videoAd != null) {
            videoAd.destroy();
            videoAd = null;
        }
    }

    @Override
    public void show(@NonNull Activity activity,
                     @NonNull UnifiedVideoCallback callback) {
        // If onDestroy already cleared the ad, or the fetch has not finished, displayAd is skipped
        // and the show is reported as failed.
        if (videoAd != null && videoAd.isReady()) {
            isShown = true;
            videoAd.displayAd();
        } else {
            callback.onAdShowFailed();
        }
    }
}
