/*
 * Loads a MoPubInterstitial for the request's ad unit and keywords, then shows it, first showing
 * the consent dialog when MopubNetwork reports it is needed. Load turns the broadcast receiver
 * off. A show on a ready ad sets canSubscribe, and the next cached app-state event with an
 * activity subscribes once and clears the flag. onDestroy unsubscribes, detaches the listener and
 * releases the interstitial.
 */
package com.appodeal.ads.adapters.mopub.interstitial;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appodeal.ads.adapters.mopub.MopubFullscreenListener;
import com.appodeal.ads.adapters.mopub.MopubNetwork;
import com.appodeal.ads.unified.UnifiedInterstitial;
import com.appodeal.ads.unified.UnifiedInterstitialCallback;
import com.appodeal.ads.unified.UnifiedInterstitialParams;
import com.appodeal.ads.utils.app.AppState;
import com.mopub.mobileads.MoPubInterstitial;

public class MopubInterstitial extends UnifiedInterstitial<MopubNetwork.RequestParams> {
    /**
     * Set only when show is called on a ready ad and cleared at the first subscription after it,
     * so each show allows one subscription.
     */
    private boolean canSubscribe = false;
    /**
     * Null before load and after onDestroy; showAd and onAppStateChanged test for that.
     */
    private MoPubInterstitial moPubInterstitial;

    @Override
    public void load(@NonNull Activity activity, @NonNull UnifiedInterstitialParams unifiedInterstitialParams, @NonNull MopubNetwork.RequestParams params, @NonNull final UnifiedInterstitialCallback unifiedInterstitialCallback) throws Exception {
        moPubInterstitial = new MoPubInterstitial(activity, params.mopubKey);
        moPubInterstitial.setInterstitialAdListener(new MopubFullscreenListener(unifiedInterstitialCallback, false));
        // The receiver stays off until a show has happened.
        MopubNetwork.unsubscribeBroadcastReceiver(moPubInterstitial);

        if (params.mopubTargetKeywords != null) {
            moPubInterstitial.setKeywords(params.mopubTargetKeywords);
        }

        moPubInterstitial.load();
    }

    @Override
    public void onAppStateChanged(@Nullable Activity activity, @NonNull AppState appState, @NonNull final UnifiedInterstitialCallback callback, boolean cacheEvents) {
        super.onAppStateChanged(activity, appState, callback, cacheEvents);
        // Unlike the banner adapters, this acts only on cached events and ignores the app state
        // value.
        if (cacheEvents && activity != null && moPubInterstitial != null && canSubscribe) {
            canSubscribe = false;
            MopubNetwork.subscribeBroadcastReceiverByContext(activity, moPubInterstitial);
        }
    }

    @Override
    public void onDestroy() {
        if (moPubInterstitial != null) {
            MopubNetwork.unsubscribeBroadcastReceiver(moPubInterstitial);
            // Detaching the listener first keeps events after destroy from reaching the callback.
            moPubInterstitial.setInterstitialAdListener(null);
            moPubInterstitial.destroy();
            moPubInterstitial = null;
        }
    }

    @Override
    public void show(@NonNull final Activity activity, @NonNull final UnifiedInterstitialCallback callback) {
        // When the dialog is needed, the ad is shown only after it closes, from inside the
        // dialog's callback.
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

    private void showAd(@NonNull UnifiedInterstitialCallback callback) {
        // A missing or not yet loaded interstitial reports a show failure instead of showing.
        if (moPubInterstitial != null && moPubInterstitial.isReady()) {
            canSubscribe = true;
            moPubInterstitial.show();
        } else {
            callback.onAdShowFailed();
        }
    }
}
