/*
 * Passes MoPubView events for a medium rectangle to its unified callback. A load hands over the
 * view, a failure destroys the view and sends the MoPub error code to
 * MopubNetwork.processLoadFailure, and a click is forwarded.
 */
package com.appodeal.ads.adapters.mopub.mrec;

import androidx.annotation.NonNull;

import com.appodeal.ads.adapters.mopub.MopubNetwork;
import com.appodeal.ads.unified.UnifiedMrecCallback;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

class MopubMrecListener implements MoPubView.BannerAdListener {
    @NonNull
    private final UnifiedMrecCallback unifiedMrecCallback;

    MopubMrecListener(@NonNull UnifiedMrecCallback unifiedMrecCallback) {
        this.unifiedMrecCallback = unifiedMrecCallback;
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        unifiedMrecCallback.onAdLoaded(banner);
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        // The failed view is released before the failure goes to the callback.
        banner.destroy();
        MopubNetwork.processLoadFailure(unifiedMrecCallback, errorCode);
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        unifiedMrecCallback.onAdClicked();
    }

    /**
     * Expand and collapse are ignored; no callback is made for them.
     */
    @Override
    public void onBannerExpanded(MoPubView banner) {

    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {

    }
}
