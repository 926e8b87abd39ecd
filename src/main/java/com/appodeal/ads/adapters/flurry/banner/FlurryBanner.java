/*
 * Loads a Flurry banner into a fresh RelativeLayout container, routes SDK events through
 * FlurryBannerListener with a fixed height of 50, and displays the fetched ad when the mediation
 * layer prepares to show it. load must run before onPrepareToShow, and onDestroy releases the SDK
 * banner and the container.
 */
package com.appodeal.ads.adapters.flurry.banner;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.appodeal.ads.adapters.flurry.FlurryNetwork;
import com.appodeal.ads.unified.UnifiedBanner;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.appodeal.ads.unified.UnifiedBannerParams;
import com.flurry.android.ads.FlurryAdBanner;

public class FlurryBanner extends UnifiedBanner<FlurryNetwork.RequestParams> {

    private FlurryAdBanner bannerAd;
    private ViewGroup bannerView;

    @Override
    public void load(@NonNull Activity activity, @NonNull UnifiedBannerParams params, @NonNull FlurryNetwork.RequestParams requestParams, @NonNull UnifiedBannerCallback callback) throws Exception {
        // A new container is made for each load; the listener reports this same view as the loaded
        // ad.
        bannerView = new RelativeLayout(activity);
        bannerAd = new FlurryAdBanner(activity, bannerView, requestParams.adSpaceName);
        bannerAd.setTargeting(requestParams.adTargeting);
        bannerAd.setListener(new FlurryBannerListener(bannerView, callback, 50));
        bannerAd.fetchAd();
    }

    @Override
    public void onPrepareToShow(@NonNull Activity activity, @NonNull UnifiedBannerParams params, @NonNull FlurryNetwork.RequestParams requestParams) {
        super.onPrepareToShow(activity, params, requestParams);
        // load only fetches the ad; displayAd renders it into the container just before it is
        // shown.
        bannerAd.displayAd();
    }

    @Override
    public void onDestroy() {
        // The null check means a second call, or a call without a prior load, leaves the SDK
        // untouched.
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        bannerView = null;
    }
}
