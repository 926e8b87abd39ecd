/*
 * Translates Inneractive SDK request, fullscreen display and video content events into calls on
 * the unified video callback. The same instance listens to the ad spot's requests, the unit
 * controller's display events and the video content controller, so every event stream lands on one
 * callback. Load failures and display errors are logged through printError before their failure
 * callback. Video completion becomes onAdFinished, while progress updates and player errors
 * produce no callback.
 */
package com.appodeal.ads.adapters.fyber.video;

import androidx.annotation.NonNull;

import com.appodeal.ads.adapters.fyber.FyberNetwork;
import com.appodeal.ads.unified.UnifiedVideoCallback;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;

class FyberVideoListener implements InneractiveAdSpot.RequestListener, InneractiveFullscreenAdEventsListener, VideoContentListener {

    @NonNull
    private final UnifiedVideoCallback callback;

    FyberVideoListener(@NonNull UnifiedVideoCallback callback) {
        this.callback = callback;
    }

    //====================================//
    //             Request Listener
    //====================================//

    @Override
    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot) {
        callback.onAdLoaded();
    }

    @Override
    public void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode inneractiveErrorCode) {
        // The error code's text goes to the log, then FyberNetwork.mapError converts the code into
        // the unified load-failure value.
        callback.printError(inneractiveErrorCode.toString(), null);
        callback.onAdLoadFailed(FyberNetwork.mapError(inneractiveErrorCode));
    }

    //================================//
    //             Ad Listener
    //================================//
    @Override
    public void onAdImpression(InneractiveAdSpot adSpot) {
        // An impression is what the callback receives as the ad being shown.
        callback.onAdShown();
    }

    @Override
    public void onAdClicked(InneractiveAdSpot adSpot) {
        callback.onAdClicked();
    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot adSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
        // The SDK's display error object is logged, and the show then ends as a failure.
        callback.printError("Display error", adDisplayError);
        callback.onAdShowFailed();
    }

    @Override
    public void onAdDismissed(InneractiveAdSpot adSpot) {
        callback.onAdClosed();
    }

    //==================================//
    //             Video Listener
    //==================================//
    @Override
    public void onProgress(int quartile, int position) {

    }

    @Override
    public void onCompleted() {
        // The end of video playback is what the callback receives as the ad being finished.
        callback.onAdFinished();
    }

    @Override
    public void onPlayerError() {

    }
}
