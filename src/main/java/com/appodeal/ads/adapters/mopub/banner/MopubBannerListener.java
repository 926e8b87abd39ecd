/*
 * Forwards MoPubView banner events to the unified banner callback. A load reports the view with
 * the size requested in load, a failure destroys the view and passes the MoPub error code to
 * MopubNetwork.processLoadFailure, and a click is passed on.
 */
package com.appodeal.ads.adapters.mopub.banner;

import androidx.annotation.NonNull;

import com.appodeal.ads.adapters.mopub.MopubNetwork;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

class MopubBannerListener implements MoPubView.BannerAdListener {
    @NonNull
    private UnifiedBannerCallback unifiedBannerCallback;
    /**
     * The size already checked in MopubBanner.load, reported as given rather than read back from
     * the view.
     */
    private int bannerWidth;
    private int bannerHeight;

    MopubBannerListener(@NonNull UnifiedBannerCallback unifiedBannerCallback, int bannerWidth, int bannerHeight) {
        this.unifiedBannerCallback = unifiedBannerCallback;
        this.bannerWidth = bannerWidth;
        this.bannerHeight = bannerHeight;
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        unifiedBannerCallback.onAdLoaded(banner, bannerWidth, bannerHeight);
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        // The failed view is released before the failure is reported.
        banner.destroy();
        MopubNetwork.processLoadFailure(unifiedBannerCallback, errorCode);
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        unifiedBannerCallback.onAdClicked();
    }

    /**
     * Expand and collapse events are not forwarded to the callback.
     */
    @Override
    public void onBannerExpanded(MoPubView banner) {

    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {

    }
}
