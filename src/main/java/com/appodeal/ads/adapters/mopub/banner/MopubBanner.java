/*
 * Loads a single banner through a MoPubView sized from the request's JSON, rejects sizes larger
 * than the space the params allow, and hands load results to the callback through
 * MopubBannerListener. After load the view's broadcast receiver is switched off. It is switched on
 * when the app resumes or the banner is shown, and off again on pause, hide or destroy.
 * isBroadcastSubscribed keeps those paths from subscribing twice, and the weakly held activity
 * supplies the context that onShow needs.
 */
package com.appodeal.ads.adapters.mopub.banner;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appodeal.ads.LoadingError;
import com.appodeal.ads.adapters.mopub.MopubNetwork;
import com.appodeal.ads.unified.UnifiedBanner;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.appodeal.ads.unified.UnifiedBannerParams;
import com.appodeal.ads.utils.app.AppState;
import com.mopub.mobileads.MoPubView;

import java.lang.ref.WeakReference;

public class MopubBanner extends UnifiedBanner<MopubNetwork.RequestParams> {

    /**
     * Null before load, when the size check fails, and after onDestroy; the lifecycle methods
     * check it before subscribing.
     */
    @Nullable
    private MoPubView bannerView;
    /**
     * True between a subscribe call and the next unsubscribe, so a resume followed by a show
     * registers only once.
     */
    private boolean isBroadcastSubscribed;
    /**
     * Held weakly so the adapter does not keep a finished activity alive; replaced on each load
     * and each non-cached state change with an activity.
     */
    @Nullable
    private WeakReference<Activity> activityReference;

    @Override
    public void load(@NonNull final Activity activity, @NonNull UnifiedBannerParams unifiedBannerParams, @NonNull final MopubNetwork.RequestParams params, @NonNull final UnifiedBannerCallback unifiedBannerCallback) throws Exception {
        activityReference = new WeakReference<>(activity);
        // Missing keys fall back to 320 by 50; for example a max width of 300 makes that default
        // request fail below without creating a view.
        final int width = params.jsonData.optInt("width", 320);
        final int height = params.jsonData.optInt("height", 50);

        if (width > unifiedBannerParams.getMaxWidth(activity) || height > unifiedBannerParams.getMaxHeight(activity)) {
            unifiedBannerCallback.onAdLoadFailed(LoadingError.IncorrectAdunit);
            return;
        }

        bannerView = new MoPubView(activity);
        bannerView.setAdUnitId(params.mopubKey);
        // Turns off the view's own refresh, so a new ad arrives only through another load call.
        bannerView.setAutorefreshEnabled(false);
        bannerView.setBannerAdListener(new MopubBannerListener(unifiedBannerCallback, width, height));
        // Starts with the receiver off; onAppStateChanged or onShow turns it on.
        MopubNetwork.unsubscribeBroadcastReceiver(bannerView);

        if (params.mopubTargetKeywords != null) {
            bannerView.setKeywords(params.mopubTargetKeywords);
        }
        if (params.mopubTargetLocation != null) {
            bannerView.setLocation(params.mopubTargetLocation);
        }

        bannerView.loadAd();
    }

    @Override
    public void onAppStateChanged(@Nullable Activity activity, @NonNull AppState appState, @NonNull final UnifiedBannerCallback callback, boolean cacheEvents) {
        super.onAppStateChanged(activity, appState, callback, cacheEvents);
        // Cached events and calls without an activity change nothing here beyond the super call.
        if (!cacheEvents && activity != null) {
            activityReference = new WeakReference<>(activity);
            if (appState == AppState.Resumed && bannerView != null && !isBroadcastSubscribed) {
                isBroadcastSubscribed = true;
                MopubNetwork.subscribeBroadcastReceiverByContext(activity, bannerView);
            } else if (appState == AppState.Paused) {
                MopubNetwork.unsubscribeBroadcastReceiver(bannerView);
                isBroadcastSubscribed = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (bannerView != null) {
            MopubNetwork.unsubscribeBroadcastReceiver(bannerView);
            isBroadcastSubscribed = false;
            // The listener is removed before destroy so no late load, fail or click event reaches
            // the callback.
            bannerView.setBannerAdListener(null);
            bannerView.destroy();
            // Clearing the field makes later onShow and resume calls skip subscribing.
            bannerView = null;
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        MopubNetwork.unsubscribeBroadcastReceiver(bannerView);
        isBroadcastSubscribed = false;
    }

    @Override
    public void onShow() {
        super.onShow();
        // Subscribes only with a live view, no current subscription and an activity that has not
        // been collected.
        if (bannerView != null && !isBroadcastSubscribed && activityReference != null && activityReference.get() != null) {
            isBroadcastSubscribed = true;
            MopubNetwork.subscribeBroadcastReceiverByContext(activityReference.get(), bannerView);
        }
    }
}
