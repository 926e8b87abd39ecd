/*
 * Loads and shows a MoPub interstitial as a video ad. After a deferred consent check in show,
 * onAppStateChanged resubscribes the interstitial's broadcast receiver once per show, and
 * onDestroy releases it.
 */
package com.appodeal.ads.adapters.mopub.video;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.appodeal.ads.adapters.mopub.MopubFullscreenListener;
import com.appodeal.ads.adapters.mopub.MopubNetwork;
import com.appodeal.ads.unified.UnifiedVideo;
import com.appodeal.ads.unified.UnifiedVideoCallback;
import com.appodeal.ads.unified.UnifiedVideoParams;
import com.appodeal.ads.utils.app.AppState;
import com.mopub.mobileads.MoPubInterstitial;

public class MopubVideo extends UnifiedVideo<MopubNetwork.RequestParams> {

    @Nullable @VisibleForTesting MoPubInterstitial mMoPubInterstitial;
    private boolean canSubscribe = false;

    @Override
    public void load(@NonNull final Activity activity,
                     @NonNull UnifiedVideoParams adTypeParams,
                     @NonNull MopubNetwork.RequestParams requestParams,
                     @NonNull final UnifiedVideoCallback callback) throws Exception {
        // Each load replaces any earlier interstitial without destroying it here.
        mMoPubInterstitial = new MoPubInterstitial(activity, requestParams.mopubKey);
        mMoPubInterstitial.setInterstitialAdListener(new MopubFullscreenListener(callback,false));

        // The broadcast receiver is detached right after creation and attached again only after a
        // show.
        MopubNetwork.unsubscribeBroadcastReceiver(mMoPubInterstitial);
        if (requestParams.mopubTargetKeywords != null) {
            mMoPubInterstitial.setKeywords(requestParams.mopubTargetKeywords);
        }
        mMoPubInterstitial.load();
    }

    @Override
    public void show(@NonNull final Activity activity, @NonNull final UnifiedVideoCallback callback) {
        // The show waits for the consent dialog to close when MoPub requires consent.
        if (MopubNetwork.shouldShowConsentDialog()) {
            MopubNetwork.showConsentDialog(activity, new MopubNetwork.ConsentListener() {
                @Override
                public void onConsentDialogClosed() {
                    showAd(callback);
                }
            });
        } else {
            showAd(callback);
        }
    }

    private void showAd(@NonNull UnifiedVideoCallback callback) {
        if (mMoPubInterstitial != null && mMoPubInterstitial.isReady()) {
            // This flag lets the next allowed app-state change subscribe the receiver exactly
            // once.
            canSubscribe = true;
            mMoPubInterstitial.show();
        } else {
            callback.onAdShowFailed();
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the receiver and listener before destroying, then clears the field so show
        // fails cleanly afterwards.
        if (mMoPubInterstitial != null) {
            MopubNetwork.unsubscribeBroadcastReceiver(mMoPubInterstitial);
            mMoPubInterstitial.setInterstitialAdListener(null);
            mMoPubInterstitial.destroy();
            mMoPubInterstitial = null;
        }
    }

    @Override
    public void onAppStateChanged(@Nullable Activity activityLast, @NonNull AppState newState, @NonNull UnifiedVideoCallback callback, boolean canShow) {
        super.onAppStateChanged(activityLast, newState, callback, canShow);
        // Needs an activity, permission to show, a live interstitial, and a pending show.
        if (canShow && activityLast != null && mMoPubInterstitial != null && canSubscribe) {
            canSubscribe = false;
            MopubNetwork.subscribeBroadcastReceiverByContext(activityLast, mMoPubInterstitial);
        }
    }
}
