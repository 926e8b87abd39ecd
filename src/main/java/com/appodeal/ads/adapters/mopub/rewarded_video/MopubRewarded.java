/*
 * Serves a MoPub rewarded placement either as a rewarded video or as an interstitial, picked by
 * the "type" field of the request JSON, with "interstitial" as the default. load records the type
 * and key that show later relies on. show waits for the consent dialog to close when one is
 * needed. For interstitials, show sets a flag, and the next onAppStateChanged that is allowed to
 * show uses it once to resubscribe the interstitial's broadcast receiver with the last activity.
 * onDestroy releases the interstitial.
 */
package com.appodeal.ads.adapters.mopub.rewarded_video;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.appodeal.ads.LoadingError;
import com.appodeal.ads.adapters.mopub.MopubFullscreenListener;
import com.appodeal.ads.adapters.mopub.MopubNetwork;
import com.appodeal.ads.unified.UnifiedRewarded;
import com.appodeal.ads.unified.UnifiedRewardedCallback;
import com.appodeal.ads.unified.UnifiedRewardedParams;
import com.appodeal.ads.utils.app.AppState;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

public class MopubRewarded extends UnifiedRewarded<MopubNetwork.RequestParams> {

    /**
     * Any value other than "rewarded" or "interstitial" makes load fail, and showMopubAd then
     * matches no case and makes no callback.
     */
    @VisibleForTesting String mType;
    @Nullable @VisibleForTesting MoPubInterstitial mMoPubInterstitial;
    private String mopubKey;
    /**
     * Set when an interstitial show starts and cleared after the receiver is subscribed, so each
     * show triggers at most one subscription.
     */
    private boolean canSubscribe = false;

    @Override
    public void load(@NonNull final Activity activity,
                     @NonNull UnifiedRewardedParams adTypeParams,
                     @NonNull MopubNetwork.RequestParams requestParams,
                     @NonNull final UnifiedRewardedCallback callback) throws Exception {
        mType = requestParams.jsonData.optString("type", "interstitial");
        mopubKey = requestParams.mopubKey;

        switch (mType) {
            case "rewarded":
                loadRewardedVideo(activity, requestParams, callback);
                break;
            case "interstitial":
                loadInterstitial(activity, requestParams, callback);
                break;
            default:
                callback.onAdLoadFailed(LoadingError.IncorrectAdunit);
        }
    }

    private void loadInterstitial(@NonNull Activity activity, @NonNull MopubNetwork.RequestParams requestParams, @NonNull UnifiedRewardedCallback callback) {
        mMoPubInterstitial = new MoPubInterstitial(activity, mopubKey);
        // The fullscreen listener relays the interstitial's load and show events to the rewarded
        // callback.
        mMoPubInterstitial.setInterstitialAdListener(new MopubFullscreenListener(callback, true));

        // The broadcast receiver is unsubscribed right after creation; it is subscribed again only
        // in onAppStateChanged after a show.
        MopubNetwork.unsubscribeBroadcastReceiver(mMoPubInterstitial);
        if (requestParams.mopubTargetKeywords != null) {
            mMoPubInterstitial.setKeywords(requestParams.mopubTargetKeywords);
        }
        mMoPubInterstitial.load();
    }

    private void loadRewardedVideo(@NonNull Activity activity, @NonNull MopubNetwork.RequestParams requestParams, @NonNull UnifiedRewardedCallback callback) {
        MoPubRewardedVideoManager.RequestParameters targetParameters = null;
        // A parameters object is built only when keywords or location exist; otherwise null is
        // passed, meaning no targeting.
        if (requestParams.mopubTargetKeywords != null || requestParams.mopubTargetLocation != null) {
            targetParameters = new MoPubRewardedVideoManager.RequestParameters(requestParams.mopubTargetKeywords, null, requestParams.mopubTargetLocation, null);
        }
        // Load is requested only if the listener is registered for this key; if registration
        // fails, the load fails with InternalError.
        if (MopubNetwork.subscribeRewardedListener(mopubKey, new MopubRewardedListener(callback))) {
            MoPubRewardedVideos.loadRewardedVideo(mopubKey, targetParameters);
        } else {
            callback.onAdLoadFailed(LoadingError.InternalError);
        }
    }

    @Override
    public void show(@NonNull final Activity activity, @NonNull final UnifiedRewardedCallback callback) {
        // When consent must be asked, the show is deferred until the dialog closes.
        if (MopubNetwork.shouldShowConsentDialog()) {
            MopubNetwork.showConsentDialog(activity, new MopubNetwork.ConsentListener() {
                @Override
                public void onConsentDialogClosed() {
                    showMopubAd(callback);
                }
            });
        } else {
            showMopubAd(callback);
        }
    }

    private void showMopubAd(@NonNull UnifiedRewardedCallback callback) {
        switch (mType) {
            case "rewarded":
                // Availability is checked by key at show time; no ad yet means a show failure.
                if (MoPubRewardedVideos.hasRewardedVideo(mopubKey)) {
                    MoPubRewardedVideos.showRewardedVideo(mopubKey);
                } else {
                    callback.onAdShowFailed();
                }
                break;
            case "interstitial":
                if (mMoPubInterstitial != null && mMoPubInterstitial.isReady()) {
                    canSubscribe = true;
                    mMoPubInterstitial.show();
                } else {
                    callback.onAdShowFailed();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Only the interstitial path holds an instance; the rewarded-video path has nothing to
        // release here.
        if (mMoPubInterstitial != null) {
            MopubNetwork.unsubscribeBroadcastReceiver(mMoPubInterstitial);
            mMoPubInterstitial.setInterstitialAdListener(null);
            mMoPubInterstitial.destroy();
            mMoPubInterstitial = null;
        }
    }

    @Override
    public void onAppStateChanged(@Nullable Activity activityLast, @NonNull AppState newState, @NonNull UnifiedRewardedCallback callback, boolean canShow) {
        super.onAppStateChanged(activityLast, newState, callback, canShow);
        // Subscribes only after an interstitial show, when showing is allowed and an activity is
        // known.
        if (canShow && activityLast != null && mMoPubInterstitial != null && canSubscribe) {
            canSubscribe = false;
            MopubNetwork.subscribeBroadcastReceiverByContext(activityLast, mMoPubInterstitial);
        }
    }
}
