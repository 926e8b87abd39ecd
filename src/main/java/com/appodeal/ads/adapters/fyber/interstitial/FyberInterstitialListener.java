/*
 * Translates Inneractive SDK request events and fullscreen display events into calls on the
 * unified interstitial callback. One instance serves as both the ad spot's request listener and
 * the unit controller's events listener, so load and show outcomes reach the same callback. Load
 * failures and display errors are logged through printError before the matching failure callback.
 */
package com.appodeal.ads.adapters.fyber.interstitial;

import androidx.annotation.NonNull;

import com.appodeal.ads.adapters.fyber.FyberNetwork;
import com.appodeal.ads.unified.UnifiedInterstitialCallback;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

class FyberInterstitialListener implements InneractiveAdSpot.RequestListener, InneractiveFullscreenAdEventsListener {

    @NonNull
    private final UnifiedInterstitialCallback callback;

    FyberInterstitialListener(@NonNull UnifiedInterstitialCallback callback) {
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
        // The SDK error code's text is logged first, and the code is then converted by
        // FyberNetwork.mapError into the unified load-failure value.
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

    /**
     * Leaving for an external app is not reported to the callback; only clicks are forwarded.
     */
    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot adSpot) {
    }

    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot adSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
        // The SDK's display error object is passed to the log, and the show then ends as a
        // failure.
        callback.printError("Display error", adDisplayError);
        callback.onAdShowFailed();
    }

    @Override
    public void onAdDismissed(InneractiveAdSpot adSpot) {
        callback.onAdClosed();
    }
}
