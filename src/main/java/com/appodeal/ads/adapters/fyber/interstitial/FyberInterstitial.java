/*
 * Adapts a fullscreen interstitial from the Inneractive SDK to the unified interstitial contract.
 * load takes the ad spot supplied in the request params, attaches a new fullscreen unit controller
 * and a FyberInterstitialListener, then starts the request, and the listener reports results
 * through the callback. show displays only after the spot reports ready. onDestroy releases the
 * spot and the controller and clears both fields.
 */
package com.appodeal.ads.adapters.fyber.interstitial;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.appodeal.ads.adapters.fyber.FyberNetwork;
import com.appodeal.ads.unified.UnifiedInterstitial;
import com.appodeal.ads.unified.UnifiedInterstitialCallback;
import com.appodeal.ads.unified.UnifiedInterstitialParams;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;

public class FyberInterstitial extends UnifiedInterstitial<FyberNetwork.FyberRequestParams> {

    /**
     * Set by load and cleared by onDestroy; show treats null as not loaded.
     */
    private InneractiveAdSpot adSpot;
    private InneractiveFullscreenUnitController adController;

    @Override
    public void load(@NonNull Activity activity,
                     @NonNull UnifiedInterstitialParams contextProvider,
                     @NonNull FyberNetwork.FyberRequestParams params,
                     @NonNull UnifiedInterstitialCallback callback) throws Exception {
        FyberInterstitialListener listener = new FyberInterstitialListener(callback);
        adSpot = params.getAdSpot();
        adController = new InneractiveFullscreenUnitController();
        adSpot.setRequestListener(listener);
        adSpot.addUnitController(adController);
        adController.setEventsListener(listener);
        // Issued after both listeners are attached, so request and display events have a path to
        // the callback.
        adSpot.requestAd(params.getFyberRequest());
    }

    @Override
    public void onDestroy() {
        if (adSpot != null) {
            adSpot.destroy();
            adSpot = null;
        }
        if (adController != null) {
            adController.destroy();
            adController = null;
        }
    }

    @Override
    public void show(@NonNull Activity activity, @NonNull UnifiedInterstitialCallback callback) {
        // Covers show before load, after onDestroy, or before the request succeeded; each of these
        // reports a show failure instead of displaying.
        if (adSpot != null && adSpot.isReady()) {
            adController.show(activity);
        } else {
            callback.onAdShowFailed();
        }
    }
}
