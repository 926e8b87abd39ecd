/*
 * Turns Flurry banner events into mediation banner callbacks. A fetch reports the container as
 * loaded, a click is forwarded, and errors go through the shared mapper in FlurryNetwork. Render,
 * fullscreen, app-exit and video-complete events are ignored.
 */
package com.appodeal.ads.adapters.flurry.banner;

import android.view.View;
import android.view.ViewGroup;

import com.appodeal.ads.adapters.flurry.FlurryNetwork;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;

class FlurryBannerListener implements FlurryAdBannerListener {
    private final View adView;
    private final UnifiedBannerCallback callback;
    private final int bannerHeight;

    FlurryBannerListener(View adView, UnifiedBannerCallback callback, int bannerHeight) {
        this.adView = adView;
        this.callback = callback;
        this.bannerHeight = bannerHeight;
    }

    @Override
    public void onFetched(FlurryAdBanner banner) {
        // The container is reported at full parent width and the fixed height given by
        // FlurryBanner, which is 50.
        callback.onAdLoaded(adView, ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);
    }

    @Override
    public void onRendered(FlurryAdBanner flurryAdBanner) {
    }

    @Override
    public void onClicked(FlurryAdBanner flurryAdBanner) {
        callback.onAdClicked();
    }

    @Override
    public void onError(FlurryAdBanner flurryAdBanner, FlurryAdErrorType flurryAdErrorType, int errorCode) {
        // Besides FETCH and RENDER, a null error type also ends as a NoFill load failure, and
        // other types are only printed.
        FlurryNetwork.processFlurryAdErrorType(callback, flurryAdErrorType, errorCode);
    }

    @Override
    public void onAppExit(FlurryAdBanner banner) {
    }

    @Override
    public void onShowFullscreen(FlurryAdBanner banner) {
    }

    @Override
    public void onCloseFullscreen(FlurryAdBanner banner) {
    }

    @Override
    public void onVideoCompleted(FlurryAdBanner banner) {
    }

}
