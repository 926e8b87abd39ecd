/*
 * Plugs the Inneractive SDK in as the "fyber" ad network. The nested builder names the network and
 * lists the SDK classes, receivers and activities it needs. initialize checks the OS level and the
 * ad unit ids, starts the SDK and applies GDPR consent. It then builds one ad spot and one ad
 * request carrying user targeting, and wraps them in FyberRequestParams, which the banner,
 * interstitial, rewarded and video adapters receive as their load parameters. The adapters use the
 * static mapError to turn SDK error codes into loading errors.
 */
package com.appodeal.ads.adapters.fyber;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdNetworkBuilder;
import com.appodeal.ads.AdNetworkMediationParams;
import com.appodeal.ads.AdUnit;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.LoadingError;
import com.appodeal.ads.NetworkInitializationListener;
import com.appodeal.ads.RestrictedData;
import com.appodeal.ads.UserSettings;
import com.appodeal.ads.adapters.fyber.banner.FyberBanner;
import com.appodeal.ads.adapters.fyber.interstitial.FyberInterstitial;
import com.appodeal.ads.adapters.fyber.rewarded_video.FyberRewarded;
import com.appodeal.ads.adapters.fyber.video.FyberVideo;
import com.appodeal.ads.unified.UnifiedBanner;
import com.appodeal.ads.unified.UnifiedInterstitial;
import com.appodeal.ads.unified.UnifiedRewarded;
import com.appodeal.ads.unified.UnifiedVideo;
import com.appodeal.ads.utils.ActivityRule;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveUserConfig;

public class FyberNetwork extends AdNetwork<FyberNetwork.FyberRequestParams> {

    public FyberNetwork(AdNetworkBuilder builder) {
        super(builder);
    }

    @Override
    public String getVersion() {
        return InneractiveAdManager.getVersion();
    }

    /**
     * Several SDK codes fold into one result. An unknown app or a disabled spot counts as an ad
     * unit problem, both timeout kinds become TimeoutError, and any code not listed falls to
     * NoFill. A null code throws a NullPointerException at the switch.
     */
    public static LoadingError mapError(InneractiveErrorCode code) {
        switch (code) {
            case UNKNOWN_APP_ID:
            case SPOT_DISABLED:
                return LoadingError.IncorrectAdunit;
            case CONNECTION_ERROR:
                return LoadingError.ConnectionError;
            case CONNECTION_TIMEOUT:
            case LOAD_TIMEOUT:
                return LoadingError.TimeoutError;
            default:
                return LoadingError.NoFill;
        }
    }

    /**
     * Only the fields present in the restricted data are set; a null age, zip or gender leaves
     * that field unset in the config. The config is attached to the request even when no field was
     * set.
     */
    private void setTargeting(@NonNull InneractiveAdRequest request, @NonNull RestrictedData restrictedData) {
        InneractiveUserConfig userConfig = new InneractiveUserConfig();

        Integer age = restrictedData.getAge();
        if (age != null) {
            userConfig.setAge(age);
        }

        String zip = restrictedData.getZip();
        if (zip != null) {
            userConfig.setZipCode(zip);
        }

        UserSettings.Gender givenGender = restrictedData.getGender();
        if (givenGender != null) {
            switch (givenGender) {
                case MALE:
                    userConfig.setGender(InneractiveUserConfig.Gender.MALE);
                    break;
                case FEMALE:
                    userConfig.setGender(InneractiveUserConfig.Gender.FEMALE);
                    break;
                // Genders other than male and female leave the gender unset.
                default:
                    break;
            }
        }

        request.setUserParams(userConfig);
    }

    /**
     * Outside GDPR scope no consent is passed; instead the SDK's consent, which it keeps in memory
     * and in its preferences, is cleared so an earlier value is not reused.
     */
    private void updateConsent(@NonNull Context context, @NonNull RestrictedData restrictedData) {
        if (restrictedData.isUserInGdprScope()) {
            // Inside GDPR scope the user's consent flag is passed as given, true or false.
            InneractiveAdManager.setGdprConsent(restrictedData.isUserHasConsent());
        } else {
            InneractiveAdManager.clearGdprConsentData();
            SharedPreferences sharedPreferences = context.getSharedPreferences("IAConfigurationPreferences", Context.MODE_PRIVATE);
            sharedPreferences.edit().remove("IAGDPRBool").apply();
        }
    }

    @Override
    protected void initialize(@NonNull Activity activity,
                              @NonNull AdUnit adUnit,
                              @NonNull AdNetworkMediationParams mediationParams,
                              @NonNull NetworkInitializationListener<FyberRequestParams> listener) throws Exception {
        // On devices below API 15, initialization fails with SdkVersionNotSupported before the ad
        // unit JSON is read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            listener.onInitializationFailed(LoadingError.SdkVersionNotSupported);
            return;
        }
        String appId = adUnit.getJsonData().getString("app_id");
        String spotId = adUnit.getJsonData().optString("spot_id");
        // Both ids must be non-empty; otherwise initialization fails with IncorrectAdunit and the
        // SDK is never started.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(spotId)) {
            listener.onInitializationFailed(LoadingError.IncorrectAdunit);
            return;
        }

        // The steps run in order: start the SDK with the app id, apply consent, then create the
        // spot and the request.
        InneractiveAdManager.initialize(activity, appId);
        updateConsent(activity, mediationParams.getRestrictedData());

        InneractiveAdSpot adSpot = InneractiveAdSpotManager.get().createSpot();
        // Mediation name and version are set only when the ad unit names a mediator; otherwise the
        // spot carries neither.
        if (!TextUtils.isEmpty(adUnit.getMediatorName())) {
            adSpot.setMediationName(adUnit.getMediatorName());
            adSpot.setMediationVersion(Appodeal.getVersion());
        }

        InneractiveAdRequest fyberRequest = new InneractiveAdRequest(spotId);
        setTargeting(fyberRequest, mediationParams.getRestrictedData());

        // Initialization reports success at once, without waiting on any SDK callback.
        listener.onInitializationFinished(new FyberRequestParams(adSpot, fyberRequest));
    }

    /**
     * Each factory returns a new adapter on every call, and all four are typed on
     * FyberRequestParams so they receive the spot and request built in initialize.
     */
    @Nullable
    @Override
    public UnifiedBanner<FyberRequestParams> createBanner() {
        return new FyberBanner();
    }

    @Nullable
    @Override
    public UnifiedInterstitial<FyberRequestParams> createInterstitial() {
        return new FyberInterstitial();
    }

    @Nullable
    @Override
    public UnifiedRewarded<FyberRequestParams> createRewarded() {
        return new FyberRewarded();
    }

    @Nullable
    @Override
    public UnifiedVideo<FyberRequestParams> createVideo() {
        return new FyberVideo();
    }

    @Override
    public void setLogging(boolean logging) {
        // Logging on maps to the verbose level, off to level 0.
        if (logging) {
            InneractiveAdManager.setLogLevel(Log.VERBOSE);
        } else {
            InneractiveAdManager.setLogLevel(0);
        }
    }

    /**
     * The constructor is private, so only initialize creates instances; adapters read the spot and
     * the request through the getters.
     */
    public static final class FyberRequestParams {
        private final InneractiveAdSpot adSpot;
        private final InneractiveAdRequest fyberRequest;

        private FyberRequestParams(InneractiveAdSpot adSpot, InneractiveAdRequest fyberRequest) {
            this.adSpot = adSpot;
            this.fyberRequest = fyberRequest;
        }

        public InneractiveAdSpot getAdSpot() {
            return adSpot;
        }

        public InneractiveAdRequest getFyberRequest() {
            return fyberRequest;
        }
    }

    /**
     * Builds the network and describes what it needs: the SDK manager class, two receiver classes
     * and three SDK activities. getName supplies the "fyber" identifier.
     */
    public static final class builder extends AdNetworkBuilder {
        @Override
        public AdNetwork build() {
            return new FyberNetwork(this);
        }

        @Override
        public String getName() {
            return "fyber";
        }

        @Override
        public String[] getRequiredClasses() {
            return new String[]{"com.fyber.inneractive.sdk.external.InneractiveAdManager"};
        }

        @Override
        public String[] getRequiredReceiverClassName() {
            return new String[]{"com.fyber.inneractive.sdk.mraid.IAMraidKit",
                    "com.fyber.inneractive.sdk.video.IAVideoKit"};
        }

        @Override
        public ActivityRule[] getAdActivityRules() {
            return new ActivityRule[]{
                    new ActivityRule.Builder("com.fyber.inneractive.sdk.activities.InneractiveInternalBrowserActivity")
                            .build(),
                    new ActivityRule.Builder("com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity")
                            .build(),
                    new ActivityRule.Builder("com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivityCore")
                            .build()
            };
        }

        @Override
        public String getAdapterVersion() {
            return "1";
        }
    }
}
