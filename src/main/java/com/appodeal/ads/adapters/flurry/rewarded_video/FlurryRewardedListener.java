/*
 * Passes Flurry full-screen ad events to the unified rewarded callback: fetch, display, close and
 * click map to loaded, shown, closed and clicked. Video completion maps to onAdFinished, which is
 * the rewarded-specific signal. Errors are passed to FlurryNetwork for mapping, and rendering and
 * app exit are ignored.
 */
package com.appodeal.ads.adapters.flurry.rewarded_video;

import com.appodeal.ads.adapters.flurry.FlurryNetwork;
import com.appodeal.ads.unified.UnifiedRewardedCallback;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

class FlurryRewardedListener implements FlurryAdInterstitialListener {

    private final UnifiedRewardedCallback callback;

    FlurryRewardedListener(UnifiedRewardedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFetched(FlurryAdInterstitial interstitial) {
        callback.onAdLoaded();
    }

    /**
     * Ignored, because onDisplay already reports the shown event.
     */
    @Override
    public void onRendered(FlurryAdInterstitial interstitial) {
    }

    @Override
    public void onDisplay(FlurryAdInterstitial interstitial) {
        callback.onAdShown();
    }

    @Override
    public void onClose(FlurryAdInterstitial interstitial) {
        callback.onAdClosed();
    }

    @Override
    public void onAppExit(FlurryAdInterstitial interstitial) {
    }

    @Override
    public void onClicked(FlurryAdInterstitial interstitial) {
        callback.onAdClicked();
    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial interstitial) {
        // The only place this adapter reports a finished rewarded video, so a video that is closed
        // early produces onAdClosed without onAdFinished.
        callback.onAdFinished();
    }

    @Override
    public void onError(FlurryAdInterstitial interstitial, FlurryAdErrorType errorType, int errorCode) {
        // The error type and code are passed unchanged, and FlurryNetwork decides which callback
        // method receives them.
        FlurryNetwork.processFlurryAdErrorType(callback, errorType, errorCode);
    }
}
