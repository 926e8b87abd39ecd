/*
 * Forwards each MoPubInterstitial event to the one UnifiedFullscreenAdCallback it was built with.
 * Failures go through MopubNetwork.processLoadFailure, which reports an expired ad apart from
 * other load failures.
 */
package com.appodeal.ads.adapters.mopub;

import androidx.annotation.NonNull;

import com.appodeal.ads.unified.UnifiedFullscreenAdCallback;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

/**
 * Passes MoPub interstitial events to the interstitial, video or rewarded callback; only a
 * rewarded placement counts a dismissed ad as finished.
 */
public class MopubFullscreenListener implements MoPubInterstitial.InterstitialAdListener {
    @NonNull
    private final UnifiedFullscreenAdCallback callback;
    /**
     * Fixed at construction; one listener serves a single placement kind.
     */
    private final boolean isRewarded;

    public MopubFullscreenListener(@NonNull UnifiedFullscreenAdCallback callback, boolean isRewarded) {
        this.callback = callback;
        this.isRewarded = isRewarded;
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        callback.onAdLoaded();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        MopubNetwork.processLoadFailure(callback, errorCode);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        callback.onAdShown();
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        callback.onAdClicked();
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // When the flag is set, onAdFinished always comes before onAdClosed, so the host sees
        // completion before the close.
        if (isRewarded) {
            callback.onAdFinished();
        }
        callback.onAdClosed();
    }
}
