/*
 * Loads a medium-rectangle ad through a MoPubView for the request's ad unit, keywords and
 * location, and reports results through MopubMrecListener. Unlike the banner, no size is read or
 * checked. The view's broadcast receiver starts off after load, is turned on at resume or show and
 * off at pause, hide or destroy, with isBroadcastSubscribed stopping a double subscription. The
 * activity is held weakly so onShow has a context without keeping the activity alive.
 */
package com.appodeal.ads.adapters.mopub.mrec;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appodeal.ads.adapters.mopub.MopubNetwork;
import com.appodeal.ads.unified.UnifiedMrec;
import com.appodeal.ads.unified.UnifiedMrecCallback;
import com.appodeal.ads.unified.UnifiedMrecParams;
import com.appodeal.ads.utils.app.AppState;
import com.mopub.mobileads.MoPubView;

import java.lang.ref.WeakReference;

public class MopubMrec extends UnifiedMrec<MopubNetwork.RequestParams> {

    /**
     * Null before load and after onDestroy.
     */
    @Nullable
    private MoPubView adView;
    /**
     * Tracks whether the receiver is on, so a resume and a show together subscribe only once.
     */
    private boolean isBroadcastSubscribed;
    @Nullable
    private WeakReference<Activity> activityReference;

    @Override
    public void load(@NonNull final Activity activity,
                     @NonNull UnifiedMrecParams mergeAdParams,
                     @NonNull final MopubNetwork.RequestParams params,
                     @NonNull final UnifiedMrecCallback unifiedMrecCallback) throws Exception {
        // Kept for onShow, which receives no activity of its own.
        activityReference = new WeakReference<>(activity);
        adView = new MoPubView(activity);
        adView.setAdUnitId(params.mopubKey);
        // The view will not refresh on its own; a new ad needs another load call.
        adView.setAutorefreshEnabled(false);
        adView.setBannerAdListener(new MopubMrecListener(unifiedMrecCallback));
        // The receiver is off until the ad is resumed or shown.
        MopubNetwork.unsubscribeBroadcastReceiver(adView);

        if (params.mopubTargetKeywords != null) {
            adView.setKeywords(params.mopubTargetKeywords);
        }
        if (params.mopubTargetLocation != null) {
            adView.setLocation(params.mopubTargetLocation);
        }

        adView.loadAd();
    }

    @Override
    public void onAppStateChanged(@Nullable Activity activity,
                                  @NonNull AppState appState,
                                  @NonNull final UnifiedMrecCallback callback,
                                  boolean cacheEvents) {
        super.onAppStateChanged(activity, appState, callback, cacheEvents);
        // Cached events only reach the super call; a non-cached event with an activity also
        // refreshes the stored reference.
        if (!cacheEvents && activity != null) {
            activityReference = new WeakReference<>(activity);
            if (appState == AppState.Resumed && adView != null && !isBroadcastSubscribed) {
                isBroadcastSubscribed = true;
                MopubNetwork.subscribeBroadcastReceiverByContext(activity, adView);
            } else if (appState == AppState.Paused) {
                MopubNetwork.unsubscribeBroadcastReceiver(adView);
                isBroadcastSubscribed = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            MopubNetwork.unsubscribeBroadcastReceiver(adView);
            isBroadcastSubscribed = false;
            // The listener is detached before destroy so later events do not reach the callback;
            // the field is then cleared so onShow skips subscribing.
            adView.setBannerAdListener(null);
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        MopubNetwork.unsubscribeBroadcastReceiver(adView);
        isBroadcastSubscribed = false;
    }

    @Override
    public void onShow() {
        super.onShow();
        // Needs a view, no active subscription and an activity that is still live.
        if (adView != null && !isBroadcastSubscribed && activityReference != null && activityReference.get() != null) {
            isBroadcastSubscribed = true;
            MopubNetwork.subscribeBroadcastReceiverByContext(activityReference.get(), adView);
        }
    }
}
