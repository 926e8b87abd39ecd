/*
 * Receives both request results and view events for one banner and forwards them to the unified
 * banner callback. On a successful request it asks FyberBanner for the bound view and reports it
 * loaded, or reports no fill if no view comes back. Failed requests are logged and mapped through
 * FyberNetwork.mapError. Display errors are logged and reported as show failures. Among the view
 * events only clicks are forwarded; expand, resize, collapse, browser, external app and impression
 * events are ignored.
 */
package com.appodeal.ads.adapters.fyber.banner;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.appodeal.ads.LoadingError;
import com.appodeal.ads.adapters.fyber.FyberNetwork;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

class FyberBannerListener implements InneractiveAdSpot.RequestListener, InneractiveAdViewEventsListener {

    @NonNull
    private UnifiedBannerCallback callback;
    private FyberBanner fyberBanner;
    /**
     * Height in dp, 50 or 90, as chosen in FyberBanner.load.
     */
    private int targetHeight;

    FyberBannerListener(@NonNull UnifiedBannerCallback callback, @NonNull FyberBanner fyberBanner, int targetHeight) {
        this.callback = callback;
        this.fyberBanner = fyberBanner;
        this.targetHeight = targetHeight;
    }

    @Override
    public void onAdExpanded(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdResized(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdCollapsed(InneractiveAdSpot inneractiveAdSpot) {
    }

    @Override
    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
        callback.onAdClicked();
    }

    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
    }

    @Override
    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
    }

    @Override
    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
        // The SDK code is logged before mapping, so the exact code is kept even when several codes
        // map to one loading error.
        callback.printError(inneractiveErrorCode.toString(), null);
        callback.onAdLoadFailed(FyberNetwork.mapError(inneractiveErrorCode));
    }

    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot adSpot, InneractiveUnitController.AdDisplayError error) {
        // The display error object is passed along for logging, and the failure counts as a show
        // failure, not a load failure.
        callback.printError("Display error", error);
        callback.onAdShowFailed();
    }

    @Override
    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
        // A successful request is not enough by itself; a view comes back only if the spot is
        // still present and ready when this runs.
        ViewGroup view = fyberBanner.onAdLoaded();
        if (view != null) {
            // The width matches the parent; the height is the dp height chosen at load, 50 or 90.
            callback.onAdLoaded(view, ViewGroup.LayoutParams.MATCH_PARENT, targetHeight);
        } else {
            callback.onAdLoadFailed(LoadingError.NoFill);
        }
    }
}
