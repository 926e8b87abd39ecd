package com.appodeal.ads.adapters.flurry.native_ad;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appodeal.ads.adapters.flurry.FlurryNetwork;
import com.appodeal.ads.unified.UnifiedNative;
import com.appodeal.ads.unified.UnifiedNativeAd;
import com.appodeal.ads.unified.UnifiedNativeCallback;
import com.appodeal.ads.unified.UnifiedNativeParams;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.flurry.android.ads.FlurryAdNativeListener;

/**
 * Loads one Flurry native ad for the ad space and hands the host a native ad built from its
 * assets.
 */
public class FlurryNative extends UnifiedNative<FlurryNetwork.RequestParams> {

    /**
     * Nothing is kept here; the fetched ad reaches the host only through onAdLoaded.
     */
    @Override
    public void load(@NonNull Activity activity,
                     @NonNull UnifiedNativeParams nativeParams,
                     @NonNull FlurryNetwork.RequestParams requestParams,
                     @NonNull UnifiedNativeCallback callback) throws Exception {
        FlurryAdNative nativeAd = new FlurryAdNative(activity, requestParams.adSpaceName);
        nativeAd.setTargeting(requestParams.adTargeting);
        // The listener is set before fetchAd so no fetch result can arrive without a callback.
        nativeAd.setListener(new FlurryNativeListener(callback));
        // The result comes later through the listener, as onFetched or onError.
        nativeAd.fetchAd();
    }

    @Override
    public void onDestroy() {
        // The loaded ad belongs to the host, which destroys it through FlurryNativeAd.onDestroy.
    }

    static class FlurryNativeListener implements FlurryAdNativeListener {

        private final UnifiedNativeCallback callback;

        FlurryNativeListener(UnifiedNativeCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFetched(FlurryAdNative flurryAdNative) {
            // Each fetch gets a new wrapper, which the host owns and destroys.
            callback.onAdLoaded(new FlurryNativeAd(flurryAdNative));
        }

        @Override
        public void onClicked(FlurryAdNative flurryAdNative) {
            callback.onAdClicked();
        }

        /**
         * The host counts the impression itself when it reports the ad's view as shown.
         */
        @Override
        public void onImpressionLogged(FlurryAdNative flurryAdNative) {
        }

        @Override
        public void onError(FlurryAdNative flurryAdNative, FlurryAdErrorType errorType, int errorCode) {
            // Flurry's error type and code are mapped to host errors by FlurryNetwork.
            FlurryNetwork.processFlurryAdErrorType(callback, errorType, errorCode);
        }

        /**
         * Fullscreen, app-exit, expand and collapse events have no host callback and are dropped.
         */
        @Override
        public void onShowFullscreen(FlurryAdNative flurryAdNative) {
        }

        @Override
        public void onCloseFullscreen(FlurryAdNative flurryAdNative) {
        }

        @Override
        public void onAppExit(FlurryAdNative flurryAdNative) {
        }

        @Override
        public void onExpanded(FlurryAdNative flurryAdNative) {
        }

        @Override
        public void onCollapsed(FlurryAdNative flurryAdNative) {
        }
    }

    /**
     * Flurry tracks impressions and clicks on the view it is given, so the ad's view becomes the
     * tracking view when the host shows it.
     */
    static class FlurryNativeAd extends UnifiedNativeAd {

        private final FlurryAdNative flurryAdNative;

        FlurryNativeAd(FlurryAdNative flurryAdNative) {
            // Each field comes from the named Flurry asset and is null when that asset is absent.
            super(getAssetValue(flurryAdNative, "headline"),
                    getAssetValue(flurryAdNative, "summary"),
                    getAssetValue(flurryAdNative, "callToAction"),
                    getAssetValue(flurryAdNative, "secHqImage"),
                    getAssetValue(flurryAdNative, "secImage"),
                    parseRating(getAssetValue(flurryAdNative, "appRating")));
            this.flurryAdNative = flurryAdNative;
        }

        @Override
        public void onAdImpression(@Nullable View view) {
            // A null view is passed to the host but leaves Flurry without a tracking view.
            super.onAdImpression(view);
            if (view != null) {
                flurryAdNative.setTrackingView(view);
            }
        }

        @Override
        public void onDestroy() {
            // The tracking view is removed before the ad is destroyed.
            flurryAdNative.removeTrackingView();
            flurryAdNative.destroy();
            super.onDestroy();
        }
    }

    @Nullable
    static String getAssetValue(@NonNull FlurryAdNative flurryAdNative, @NonNull String name) {
        FlurryAdNativeAsset asset = flurryAdNative.getAsset(name);
        return asset != null ? asset.getValue() : null;
    }

    /**
     * A rating that is not a number, or none, gives no rating.
     */
    @Nullable
    static Float parseRating(@Nullable String rating) {
        try {
            // For example "4.5" gives 4.5f, while null or "n/a" gives null.
            return rating != null ? Float.parseFloat(rating) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
