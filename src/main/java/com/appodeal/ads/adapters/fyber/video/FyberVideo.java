/*
 * Adapts a fullscreen video ad from the Inneractive SDK to the unified video contract. load links
 * the supplied ad spot to a new fullscreen unit controller and a video content controller,
 * registering one FyberVideoListener as the events listener of both controllers and as the spot's
 * request listener, then requests the ad. show displays only when the spot is ready. onDestroy
 * destroys the spot, the unit controller and the video controller in that order and nulls each
 * field.
 */
package com.appodeal.ads.adapters.fyber.video;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.appodeal.ads.adapters.fyber.FyberNetwork;
import com.appodeal.ads.unified.UnifiedVideo;
import com.appodeal.ads.unified.UnifiedVideoCallback;
import com.appodeal.ads.unified.UnifiedVideoParams;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;

public class FyberVideo extends UnifiedVideo<FyberNetwork.FyberRequestParams> {

    private InneractiveAdSpot adSpot;
    private InneractiveFullscreenUnitController adController;
    /**
     * Held so onDestroy can release it; its listener supplies the video completion event.
     */
    private InneractiveFullscreenVideoContentController adVideoController;

    @Override
    public void load(@NonNull Activity activity,
                     @NonNull UnifiedVideoParams contextProvider,
                     @NonNull FyberNetwork.FyberRequestParams params,
                     @NonNull UnifiedVideoCallback callback) throws Exception {
        FyberVideoListener listener = new FyberVideoListener(callback);
        adSpot = params.getAdSpot();
        adController = new InneractiveFullscreenUnitController();
        adController.setEventsListener(listener);
        adVideoController = new InneractiveFullscreenVideoContentController();
        adVideoController.setEventsListener(listener);
        adController.addContentController(adVideoController);
        adSpot.setRequestListener(listener);
        adSpot.addUnitController(adController);
        // Called last, so the request starts with the whole controller chain and every listener in
        // place.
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
        if (adVideoController != null) {
            adVideoController.destroy();
            adVideoController = null;
        }
    }

    @Override
    public void show(@NonNull Activity activity, @NonNull UnifiedVideoCallback callback) {
        // A null spot (before load or after onDestroy) or one that is not ready reports
        // onAdShowFailed instead of calling the controller.
        if (adSpot != null && adSpot.isReady()) {
            adController.show(activity);
        } else {
            callback.onAdShowFailed();
        }
    }
}
