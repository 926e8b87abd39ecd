/*
 * Adapts MoPub static native ads to the unified native interface. load cancels video requests up
 * front; otherwise it builds a MoPubNative request with a renderer that draws nothing and with
 * optional targeting. The listener from createListener wraps each loaded StaticNativeAd in a
 * MoPubAdsAdapter and hands it to the callback. The adapter forwards clicks, impressions and
 * destruction to the MoPub ad. Clicks that MoPub reports reach the callback through the event
 * listener attached at load time.
 */
package com.appodeal.ads.adapters.mopub.native_ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.appodeal.ads.LoadingError;
import com.appodeal.ads.Native;
import com.appodeal.ads.adapters.mopub.MopubNetwork;
import com.appodeal.ads.unified.UnifiedAdUtils;
import com.appodeal.ads.unified.UnifiedNative;
import com.appodeal.ads.unified.UnifiedNativeAd;
import com.appodeal.ads.unified.UnifiedNativeCallback;
import com.appodeal.ads.unified.UnifiedNativeParams;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;

public class MopubNative extends UnifiedNative<MopubNetwork.RequestParams> {

    /**
     * Renderer that returns the parent group itself as the ad view, renders nothing, and reports
     * support for every BaseNativeAd. The text, images and rating reach the unified ad through
     * MoPubAdsAdapter instead.
     */
    private final MoPubAdRenderer moPubAdRenderer = new MoPubAdRenderer() {

        @NonNull
        @Override
        public View createAdView(@NonNull Context context, @Nullable ViewGroup viewGroup) {
            return viewGroup;
        }

        @Override
        public void renderAdView(@NonNull View view, @NonNull BaseNativeAd baseNativeAd) {
        }

        @Override
        public boolean supports(@NonNull BaseNativeAd baseNativeAd) {
            return true;
        }
    };

    /**
     * Translates MoPub load results into callback calls; each call builds a fresh listener bound
     * to the given callback.
     */
    @VisibleForTesting
    MoPubNative.MoPubNativeNetworkListener createListener(@NonNull final UnifiedNativeCallback callback) {
        return new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                // Only clicks are forwarded to the callback from this listener.
                MoPubAdsAdapter adapter = createMoPubAdsAdapter(nativeAd, new BaseNativeAd.NativeEventListener() {
                    @Override
                    public void onAdImpressed() {
                        //do nothing. impression has already been handled by ad.recordImpression();
                    }

                    @Override
                    public void onAdClicked() {
                        callback.onAdClicked();
                    }
                });
                // A null adapter means the loaded ad was not a StaticNativeAd, which is reported
                // as an internal error.
                if (adapter == null) {
                    callback.onAdLoadFailed(LoadingError.InternalError);
                } else {
                    callback.onAdLoaded(adapter);
                }
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                // The MoPub code is logged only when one is supplied, but the failure is reported
                // in every case, with a null LoadingError.
                if (errorCode != null) {
                    callback.printError(errorCode.toString(), errorCode.getIntCode());
                }
                callback.onAdLoadFailed(null);
            }
        };
    }

    @Override
    public void load(@NonNull Activity activity,
                     @NonNull UnifiedNativeParams nativeParams,
                     @NonNull MopubNetwork.RequestParams requestParams,
                     @NonNull UnifiedNativeCallback callback) throws Exception {
        // Video native requests fail as Canceled without any MoPub request being made.
        if (nativeParams.getNativeAdType() == Native.NativeAdType.Video) {
            callback.onAdLoadFailed(LoadingError.Canceled);
            return;
        }


        // A new MoPubNative is created on every load, and the renderer is registered before the
        // request is made.
        MoPubNative mpn = new MoPubNative(activity, requestParams.mopubKey, createListener(callback));
        mpn.registerAdRenderer(moPubAdRenderer);
        mpn.makeRequest(getTargetingParameters(requestParams));
    }

    /**
     * Keywords and location are set only when present; with neither, the builder yields parameters
     * carrying no targeting.
     */
    private RequestParameters getTargetingParameters(@NonNull MopubNetwork.RequestParams requestParams) {
        RequestParameters.Builder builder = new RequestParameters.Builder();
        if (requestParams.mopubTargetKeywords != null) {
            builder.keywords(requestParams.mopubTargetKeywords);
        }
        if (requestParams.mopubTargetLocation != null) {
            builder.location(requestParams.mopubTargetLocation);
        }
        return builder.build();
    }

    /**
     * Holds the StaticNativeAd so that click, impression and destroy events on the unified ad can
     * be passed on to it.
     */
    private static class MoPubAdsAdapter extends UnifiedNativeAd {

        private final StaticNativeAd mStaticNativeAd;

        MoPubAdsAdapter(StaticNativeAd staticNativeAd,
                        String imageUrl,
                        String iconUrl,
                        Float ratingFloat) {
            super(staticNativeAd.getTitle(),
                    staticNativeAd.getText(),
                    staticNativeAd.getCallToAction(),
                    imageUrl,
                    iconUrl,
                    ratingFloat);

            mStaticNativeAd = staticNativeAd;
        }

        @Nullable
        @Override
        public View obtainProviderView(@NonNull final Context context) {
            // Builds the privacy icon view; tapping it opens the ad's privacy click-through URL in
            // a browser.
            ImageView imageView = UnifiedAdUtils.getDAAImage(context);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UnifiedAdUtils.openBrowser(context, mStaticNativeAd.getPrivacyInformationIconClickThroughUrl(), null);
                }
            });
            return imageView;
        }

        @Override
        public void onAdClick(@Nullable View view) {
            super.onAdClick(view);
            // The base handling always runs; MoPub's click handling runs only when a view is
            // available.
            if (view != null) {
                mStaticNativeAd.handleClick(view);
            }
        }

        @Override
        public void onAdImpression(@Nullable View view) {
            super.onAdImpression(view);
            // Recording the impression here is why onAdImpressed in the event listener does
            // nothing.
            if (view != null) {
                mStaticNativeAd.recordImpression(view);
            }
        }

        @Override
        public void onDestroy() {
            // The MoPub ad is destroyed first, then the base class cleans up.
            mStaticNativeAd.destroy();
            super.onDestroy();
        }
    }

    /**
     * Returns null for any ad that is not a StaticNativeAd. The star rating is converted only when
     * it is present and non-zero; for example, 4.5 becomes 4.5f, while null or 0 leaves the rating
     * null.
     */
    private MoPubAdsAdapter createMoPubAdsAdapter(NativeAd nativeAd, BaseNativeAd.NativeEventListener impressionListener) {
        BaseNativeAd baseNativeAd = nativeAd.getBaseNativeAd();
        if (baseNativeAd instanceof StaticNativeAd) {
            StaticNativeAd staticNativeAd = ((StaticNativeAd) baseNativeAd);

            Float ratingFloat = null;
            final String imageUrl = staticNativeAd.getMainImageUrl();
            final String iconUrl = staticNativeAd.getIconImageUrl();
            Double starRating = staticNativeAd.getStarRating();
            if (starRating != null && starRating != 0) {
                ratingFloat = starRating.floatValue();
            }
            // The listener is attached only on the static path, just before the adapter is
            // returned.
            baseNativeAd.setNativeEventListener(impressionListener);

            return new MoPubAdsAdapter(staticNativeAd,
                    imageUrl,
                    iconUrl,
                    ratingFloat);

        }
        return null;
    }

    /**
     * Nothing is held at this level; each loaded ad is released through its own adapter's
     * onDestroy.
     */
    @Override
    public void onDestroy() {
    }
}
