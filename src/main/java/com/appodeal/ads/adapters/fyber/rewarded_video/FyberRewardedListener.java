/*
 * Translates Inneractive SDK request, fullscreen display and video content events into calls on
 * the unified rewarded callback. The same instance is registered as the ad spot's request
 * listener, the unit controller's events listener and the video content controller's listener, so
 * all three event streams reach one callback. Video completion maps to onAdFinished; progress
 * updates and player errors produce no callback.
 */
package com.appodeal.ads.adapters.fyber.rewarded_video;

import androidx.annotation.NonNull;

import com.appodeal.ads.adapters.fyber.FyberNetwork;
import com.appodeal.ads.unified.UnifiedRewardedCallback;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;

class FyberRewardedListener implements InneractiveAdSpot.RequestListener, InneractiveFullscreenAdEventsListener, VideoContentListener {

    @NonNull
    private final UnifiedRewardedCallback callback;

    FyberRewardedListener(@NonNull UnifiedRewardedCallback callback) {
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
        // The raw error code text is logged, then FyberNetwork.mapError turns the code into the
        // unified load-failure value.
        callback.printError(inneractiveErrorCode.toString(), null);
        callback.onAdLoadFailed(FyberNetwork.mapError(inneractiveErrorCode));
    }

    //================================//
    //             Ad Listener
    //================================//
    @Override
    public void onAdImpression(InneractiveAdSpot adSpot) {
        // An impression is reported to the callback as the ad being shown.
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
        // Completion of the video is what marks the rewarded ad as finished for the callback.
        callback.onAdFinished();
    }

    @Override
    public void onPlayerError() {

    }
}
