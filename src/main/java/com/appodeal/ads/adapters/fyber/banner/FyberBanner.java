/*
 * Shows an Inneractive banner inside a fixed-size FrameLayout. load sizes the wrapper as a
 * leaderboard or a standard banner, creates a view controller, attaches one FyberBannerListener to
 * both the spot and the controller, and requests the ad. After a successful request the listener
 * calls onAdLoaded, which binds the ad into the wrapper and returns it. onDestroy tears down the
 * spot, the controller and the wrapper.
 */
package com.appodeal.ads.adapters.fyber.banner;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appodeal.ads.adapters.fyber.FyberNetwork;
import com.appodeal.ads.unified.UnifiedAdUtils;
import com.appodeal.ads.unified.UnifiedBanner;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.appodeal.ads.unified.UnifiedBannerParams;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;

public class FyberBanner extends UnifiedBanner<FyberNetwork.FyberRequestParams> {

    private InneractiveAdViewUnitController adController;
    private InneractiveAdSpot adSpot;
    private FrameLayout bannerWrapperView;

    @Override
    public void load(@NonNull Activity activity,
                     @NonNull UnifiedBannerParams params,
                     @NonNull FyberNetwork.FyberRequestParams unifiedParams,
                     @NonNull UnifiedBannerCallback callback) throws Exception {
        int heightDp;
        bannerWrapperView = new FrameLayout(activity);
        // Sizes are in dp, scaled by screen density and rounded. For example, at density 2.0 a
        // leaderboard is 1456 by 180 pixels and a standard banner 640 by 100.
        if (params.needLeaderBoard(activity)) {
            heightDp = 90;
            bannerWrapperView.setLayoutParams(new ViewGroup.LayoutParams(
                    Math.round(728 * UnifiedAdUtils.getScreenDensity(activity)),
                    Math.round(heightDp * UnifiedAdUtils.getScreenDensity(activity))
            ));
        } else {
            heightDp = 50;
            bannerWrapperView.setLayoutParams(new ViewGroup.LayoutParams(
                    Math.round(320 * UnifiedAdUtils.getScreenDensity(activity)),
                    Math.round(heightDp * UnifiedAdUtils.getScreenDensity(activity))
            ));
        }

        // The listener gets the height in dp, not in pixels, and reports it with the loaded view.
        FyberBannerListener listener = new FyberBannerListener(callback, this, heightDp);

        adSpot = unifiedParams.getAdSpot();
        adController = new InneractiveAdViewUnitController();
        // The listener and the controller are attached before requestAd, so the request's outcome
        // reaches this adapter's listener.
        adSpot.setRequestListener(listener);
        adSpot.addUnitController(adController);
        adController.setEventsListener(listener);
        adSpot.requestAd(unifiedParams.getFyberRequest());
    }

    /**
     * Called by the listener after a successful request. It returns null if the spot was destroyed
     * or is not ready, which the listener reports as no fill.
     */
    @Nullable
    ViewGroup onAdLoaded() {
        if (adSpot != null && adSpot.isReady()) {
            adController.bindView(bannerWrapperView);
            return bannerWrapperView;
        }
        return null;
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
        bannerWrapperView = null;
    }
}
