/*
 * Passes Flurry interstitial events to the unified interstitial callback: fetch becomes loaded,
 * display becomes shown, and close and click are forwarded as closed and clicked. Errors go to
 * FlurryNetwork, which maps the error type and code onto the callback. Rendering, app exit and
 * video completion are deliberately ignored for this ad type.
 */
package com.appodeal.ads.adapters.flurry.interstitial;

import com.appodeal.ads.adapters.flurry.FlurryNetwork;
import com.appodeal.ads.unified.UnifiedInterstitialCallback;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

class FlurryInterstitialListener implements FlurryAdInterstitialListener {

    private final UnifiedInterstitialCallback callback;

    FlurryInterstitialListener(UnifiedInterstitialCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFetched(FlurryAdInterstitial interstitial) {
        callback.onAdLoaded();
    }

    /**
     * A no-op, because the shown event comes from onDisplay instead.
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

    /**
     * Not forwarded here, unlike the rewarded listener, which reports completion as onAdFinished.
     */
    @Override
    public void onVideoCompleted(FlurryAdInterstitial interstitial) {
    }

    @Override
    public void onError(FlurryAdInterstitial interstitial, FlurryAdErrorType errorType, int errorCode) {
        // The interstitial argument is unused, and the error type and numeric code are handed on
        // unchanged.
        FlurryNetwork.processFlurryAdErrorType(callback, errorType, errorCode);
    }
}
