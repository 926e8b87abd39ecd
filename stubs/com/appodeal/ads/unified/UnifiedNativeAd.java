// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads.unified;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A loaded native ad's assets, which the host draws in its own views; it tells the ad when those
 * views are shown and clicked.
 */
public abstract class UnifiedNativeAd {
    private final String title;
    private final String description;
    private final String callToAction;
    private final String imageUrl;
    private final String iconUrl;
    private final Float rating;

    protected UnifiedNativeAd(String title, String description, String callToAction,
                              String imageUrl, String iconUrl, Float rating) {
        this.title = title;
        this.description = description;
        this.callToAction = callToAction;
        this.imageUrl = imageUrl;
        this.iconUrl = iconUrl;
        this.rating = rating;
    }

    /**
     * The network's own mark, drawn beside the ad; none by default.
     */
    @Nullable
    public View obtainProviderView(@NonNull Context context) {
        return null;
    }

    public void onAdClick(@Nullable View view) {
    }

    public void onAdImpression(@Nullable View view) {
    }

    public void onDestroy() {
    }

    @NonNull
    @Override
    public String toString() {
        return "UnifiedNativeAd{title=" + title + ", description=" + description + ", callToAction=" + callToAction
                + ", imageUrl=" + imageUrl + ", iconUrl=" + iconUrl + ", rating=" + rating + "}";
    }
}
