/*
 * Translates Flurry interstitial events into calls on the unified video callback. Fetched,
 * display, click, close and video-completed each map to one callback method. Errors go through
 * FlurryNetwork's shared error handler. App exit and render events are ignored.
 */
package com.appodeal.ads.adapters.flurry.video;

import com.appodeal.ads.adapters.flurry.FlurryNetwork;
import com.appodeal.ads.unified.UnifiedVideoCallback;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

class FlurryVideoListener implements FlurryAdInterstitialListener {

    private final UnifiedVideoCallback callback;

    FlurryVideoListener(UnifiedVideoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAppExit(FlurryAdInterstitial adInterstitial) {

    }

    @Override
    public void onClicked(FlurryAdInterstitial adInterstitial) {
        callback.onAdClicked();
    }

    @Override
    public void onClose(FlurryAdInterstitial adInterstitial) {
        callback.onAdClosed();
    }

    @Override
    public void onDisplay(FlurryAdInterstitial adInterstitial) {
        callback.onAdShown();
    }

    @Override
    public void onError(FlurryAdInterstitial adInterstitial, FlurryAdErrorType adError, int errorCode) {
        // Both the error type and the numeric code are passed on unchanged; the shared handler
        // decides which callback failure results.
        FlurryNetwork.processFlurryAdErrorType(callback, adError, errorCode);
    }

    @Override
    public void onFetched(FlurryAdInterstitial adInterstitial) {
        callback.onAdLoaded();
    }

    @Override
    public void onRendered(FlurryAdInterstitial adInterstitial) {

    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial adInterstitial) {
        // End of video playback is reported as finished, separately from onClose, which reports
        // the ad closed.
        callback.onAdFinished();
    }
}
