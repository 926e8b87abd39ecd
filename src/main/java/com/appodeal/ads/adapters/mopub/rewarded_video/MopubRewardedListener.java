/*
 * Translates MoPub rewarded video events into calls on one UnifiedRewardedCallback. Load failures
 * go through MopubNetwork.processLoadFailure. A playback error prints its code before reporting
 * the show failure, and completion reports the ad finished. The ad unit ids that come with each
 * event are never read.
 */
package com.appodeal.ads.adapters.mopub.rewarded_video;

import androidx.annotation.NonNull;

import com.appodeal.ads.adapters.mopub.MopubNetwork;
import com.appodeal.ads.unified.UnifiedRewardedCallback;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Set;

/**
 * Passes the MoPub rewarded video events of one ad unit key to its callback; MopubNetwork routes
 * each event to the listener of its key.
 */
class MopubRewardedListener implements MoPubRewardedVideoListener {
    @NonNull
    private final UnifiedRewardedCallback callback;

    MopubRewardedListener(@NonNull UnifiedRewardedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId) {
        callback.onAdLoaded();
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        MopubNetwork.processLoadFailure(callback, errorCode);
    }

    @Override
    public void onRewardedVideoStarted(String adUnitId) {
        callback.onAdShown();
    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
        // A null error code skips the print, but the show failure below is still reported.
        if (errorCode != null) {
            callback.printError(errorCode.toString(), errorCode.getIntCode());
        }
        callback.onAdShowFailed();
    }

    @Override
    public void onRewardedVideoClicked(String adUnitId) {
        callback.onAdClicked();
    }

    @Override
    public void onRewardedVideoClosed(String adUnitId) {
        callback.onAdClosed();
    }

    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
        // The reward and the set of unit ids are ignored; only the completion is passed on.
        callback.onAdFinished();
    }
}
