// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appodeal.ads.unified.UnifiedAdUtils;
import com.appodeal.ads.unified.UnifiedBanner;
import com.appodeal.ads.unified.UnifiedInterstitial;
import com.appodeal.ads.unified.UnifiedMrec;
import com.appodeal.ads.unified.UnifiedNative;
import com.appodeal.ads.unified.UnifiedRewarded;
import com.appodeal.ads.unified.UnifiedVideo;
import com.appodeal.ads.utils.ActivityRule;

import java.util.EnumSet;
import java.util.Set;

/**
 * One ad network as the host holds it: it is initialized once per ad unit and creates an ad
 * object for each ad type it serves (null where it serves none).
 */
public abstract class AdNetwork<NetworkRequestParams> {

    private final Set<AdType> showing = EnumSet.noneOf(AdType.class);

    public AdNetwork(AdNetworkBuilder builder) {
        // The host knows every loaded network's ad activities, so that it never initializes on one.
        for (ActivityRule rule : builder.getAdActivityRules()) {
            UnifiedAdUtils.addAdActivity(rule.getActivityName());
        }
    }

    protected abstract void initialize(@NonNull Activity activity,
                                       @NonNull AdUnit adUnit,
                                       @NonNull AdNetworkMediationParams mediationParams,
                                       @NonNull NetworkInitializationListener<NetworkRequestParams> listener) throws Exception;

    public abstract String getVersion();

    @Nullable
    public UnifiedBanner<NetworkRequestParams> createBanner() {
        return null;
    }

    @Nullable
    public UnifiedMrec<NetworkRequestParams> createMrec() {
        return null;
    }

    @Nullable
    public UnifiedInterstitial<NetworkRequestParams> createInterstitial() {
        return null;
    }

    @Nullable
    public UnifiedVideo<NetworkRequestParams> createVideo() {
        return null;
    }

    @Nullable
    public UnifiedRewarded<NetworkRequestParams> createRewarded() {
        return null;
    }

    @Nullable
    public UnifiedNative<NetworkRequestParams> createNativeAd() {
        return null;
    }

    public boolean canLoadInterstitialWhenDisplaying() {
        return true;
    }

    public boolean canLoadVideoWhenDisplaying() {
        return true;
    }

    public boolean canLoadRewardedWhenDisplaying() {
        return true;
    }

    public void setLogging(boolean enabled) {
    }

    /**
     * Null lets the load go ahead; an error cancels it before the network is asked.
     */
    @Nullable
    public LoadingError verifyLoadAvailability(@NonNull AdType adType) {
        return null;
    }

    /**
     * The host marks a fullscreen ad of this network as showing from show until close.
     */
    public void setShowing(@NonNull AdType adType, boolean isShowing) {
        if (isShowing) {
            showing.add(adType);
        } else {
            showing.remove(adType);
        }
    }

    public boolean isInterstitialShowing() {
        return showing.contains(AdType.Interstitial);
    }

    public boolean isVideoShowing() {
        return showing.contains(AdType.Video);
    }

    public boolean isRewardedShowing() {
        return showing.contains(AdType.Rewarded);
    }
}
