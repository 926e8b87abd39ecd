/*
 * Adapts a rewarded fullscreen video from the Inneractive SDK to the unified rewarded contract.
 * load links the supplied ad spot to a fullscreen unit controller and that controller to a video
 * content controller, registering one FyberRewardedListener with all three, then requests the ad.
 * The listener turns video completion into the reward-finish signal. show displays only a ready
 * spot, and onDestroy tears down the spot, the unit controller and the video controller in that
 * order, nulling each field.
 */
package com.appodeal.ads.adapters.fyber.rewarded_video;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.appodeal.ads.adapters.fyber.FyberNetwork;
import com.appodeal.ads.unified.UnifiedRewarded;
import com.appodeal.ads.unified.UnifiedRewardedCallback;
import com.appodeal.ads.unified.UnifiedRewardedParams;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;

public class FyberRewarded extends UnifiedRewarded<FyberNetwork.FyberRequestParams> {

    private InneractiveAdSpot adSpot;
    private InneractiveFullscreenUnitController adController;
    /**
     * Attached to the unit controller; its listener supplies the completion event used for the
     * reward.
     */
    private InneractiveFullscreenVideoContentController adVideoController;

    @Override
    public void load(@NonNull Activity activity,
                     @NonNull UnifiedRewardedParams contextProvider,
                     @NonNull FyberNetwork.FyberRequestParams params,
                     @NonNull UnifiedRewardedCallback callback) throws Exception {
        FyberRewardedListener listener = new FyberRewardedListener(callback);
        adSpot = params.getAdSpot();
        adController = new InneractiveFullscreenUnitController();
        adController.setEventsListener(listener);
        adVideoController = new InneractiveFullscreenVideoContentController();
        adVideoController.setEventsListener(listener);
        // The content controller is attached, and the unit controller added to the spot, before
        // requestAd, so the full chain exists when the request runs.
        adController.addContentController(adVideoController);
        adSpot.setRequestListener(listener);
        adSpot.addUnitController(adController);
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
    public void show(@NonNull Activity activity, @NonNull UnifiedRewardedCallback callback) {
        // A null spot (before load or after onDestroy) or a spot that is not ready yields
        // onAdShowFailed.
        if (adSpot != null && adSpot.isReady()) {
            adController.show(activity);
        } else {
            callback.onAdShowFailed();
        }
    }
}
