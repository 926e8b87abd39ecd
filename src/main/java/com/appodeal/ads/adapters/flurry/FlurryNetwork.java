/*
 * Connects the Flurry SDK to the Appodeal mediation layer. It builds the per-format ad objects,
 * starts one Flurry session, and gives every format a shared RequestParams holding the ad space
 * name and test-mode targeting. initialize reads keys from the unit's JSON and passes consent,
 * mediator origin, location, gender and age to FlurryAgent. It reports success only from the first
 * session-start callback, or at once when a session is already active. The static helpers are
 * shared with the format classes: one maps Flurry error types onto callback failures, the other
 * decides whether a shown ad should expire after an app state change.
 */
package com.appodeal.ads.adapters.flurry;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdNetworkBuilder;
import com.appodeal.ads.AdNetworkMediationParams;
import com.appodeal.ads.AdType;
import com.appodeal.ads.AdUnit;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.LoadingError;
import com.appodeal.ads.NetworkInitializationListener;
import com.appodeal.ads.RestrictedData;
import com.appodeal.ads.UserSettings;
import com.appodeal.ads.adapters.flurry.banner.FlurryBanner;
import com.appodeal.ads.adapters.flurry.interstitial.FlurryInterstitial;
import com.appodeal.ads.adapters.flurry.native_ad.FlurryNative;
import com.appodeal.ads.adapters.flurry.rewarded_video.FlurryRewarded;
import com.appodeal.ads.adapters.flurry.video.FlurryVideo;
import com.appodeal.ads.unified.UnifiedAdCallback;
import com.appodeal.ads.unified.UnifiedAdUtils;
import com.appodeal.ads.unified.UnifiedBanner;
import com.appodeal.ads.unified.UnifiedInterstitial;
import com.appodeal.ads.unified.UnifiedNative;
import com.appodeal.ads.unified.UnifiedRewarded;
import com.appodeal.ads.unified.UnifiedVideo;
import com.appodeal.ads.utils.ActivityRule;
import com.appodeal.ads.utils.Log;
import com.appodeal.ads.utils.app.AppState;
import com.flurry.android.Constants;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.FlurryConsent;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdTargeting;
import com.flurry.sdk.ads.bm;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryNetwork extends AdNetwork<FlurryNetwork.RequestParams> {
    public FlurryNetwork(AdNetworkBuilder builder) {
        super(builder);
    }

    /**
     * Log level handed to the Flurry builder; 0 keeps SDK logging off, and setLogging switches it
     * between 0 and VERBOSE.
     */
    private int loggingLevel = 0;

    /**
     * Reads the activity's manifest configChanges and reports whether orientation is among them.
     * If the package manager cannot find the component, the result is false. Example:
     * orientation|screenSize gives true, screenSize alone gives false.
     */
    private static boolean isActivityHandleConfigChanges(@NonNull Activity activity) {
        boolean handle = false;
        try {
            int configChanges = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.MATCH_DEFAULT_ONLY).configChanges;
            handle = (configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0;
        } catch (PackageManager.NameNotFoundException ignore) {

        }
        return handle;
    }

    @Nullable
    @Override
    public UnifiedInterstitial<RequestParams> createInterstitial() {
        return new FlurryInterstitial();
    }

    @Nullable
    @Override
    public UnifiedVideo<RequestParams> createVideo() {
        return new FlurryVideo();
    }

    @Nullable
    @Override
    public UnifiedRewarded<RequestParams> createRewarded() {
        return new FlurryRewarded();
    }

    @Nullable
    @Override
    public UnifiedBanner<RequestParams> createBanner() {
        return new FlurryBanner();
    }

    @Nullable
    @Override
    public UnifiedNative<RequestParams> createNativeAd() {
        return new FlurryNative();
    }

    @Override
    public String getVersion() {
        return FlurryAgent.getReleaseVersion();
    }

    /**
     * Full-screen formats are not loaded while one is displaying, matching verifyLoadAvailability,
     * which cancels such loads.
     */
    @Override
    public boolean canLoadInterstitialWhenDisplaying() {
        return false;
    }

    @Override
    public boolean canLoadVideoWhenDisplaying() {
        return false;
    }

    @Override
    public boolean canLoadRewardedWhenDisplaying() {
        return false;
    }

    @Override
    protected void initialize(@NonNull final Activity activity, @NonNull final AdUnit unit, @NonNull AdNetworkMediationParams mediationParams, @NonNull final NetworkInitializationListener<RequestParams> listener) throws Exception {
        // Runs only on API 16 or later and never from inside an ad activity; otherwise the
        // listener gets InternalError at once. A missing app_key or placement_key makes getString
        // throw JSONException, which leaves through the throws clause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !UnifiedAdUtils.isAdActivity(activity)) {

            String apiKey = unit.getJsonData().getString("app_key");
            final String adSpaceName = unit.getJsonData().getString("placement_key");
            // consent_strings is optional; when it is absent, jsonToMap returns an empty map, so
            // no consent is passed.
            JSONObject consentStrings = unit.getJsonData().optJSONObject("consent_strings");

            // One targeting object goes into every RequestParams built below, so the test-mode
            // flag set here reaches each format that loads with them.
            final FlurryAdTargeting adTargeting = new FlurryAdTargeting();
            adTargeting.setEnableTestAds(mediationParams.isTestMode());

            // An active session means the SDK was already set up, so the else branch only
            // refreshes consent and finishes at once.
            if (!FlurryAgent.isSessionActive()) {
                FlurryAgent.Builder builder = new FlurryAgent.Builder();
                builder.withListener(new FlurryAgentListener() {
                    private boolean started;

                    @Override
                    public void onSessionStarted() {
                        // The SDK starts a new session each time the app comes back after a while
                        // away; only the first one finishes this initialization.
                        if (started) {
                            return;
                        }
                        started = true;
                        // Report the already resumed activity to the SDK's internal lifecycle callbacks
                        try {
                            // The SDK's lifecycle callbacks are registered once its ad module is
                            // up, after build() has returned and after this activity has already
                            // resumed; the session starts after that. Replaying onActivityResumed
                            // lets the SDK see the current activity. A failed reflective lookup is
                            // only logged and does not stop initialization.
                            Field field = bm.a().getClass().getDeclaredField("d");
                            field.setAccessible(true);
                            Application.ActivityLifecycleCallbacks callback = (Application.ActivityLifecycleCallbacks) field.get(bm.a());
                            callback.onActivityResumed(activity);
                        } catch (Exception e) {
                            Log.log(e);
                        }
                        // If the listener throws while finishing, the error becomes an
                        // InternalError failure instead of escaping into the SDK's callback.
                        try {
                            listener.onInitializationFinished(new RequestParams(adSpaceName, adTargeting));
                        } catch (Exception exception) {
                            listener.onInitializationFailed(LoadingError.InternalError);
                        }
                    }
                });
                // Consent, logging, origin and targeting are applied before build() so they are in
                // place when the session starts; here consent goes into the builder, while the
                // active-session branch updates it directly.
                updateConsent(builder, consentStrings, mediationParams.getRestrictedData());
                if (loggingLevel > 0) {
                    builder.withLogEnabled(true).withLogLevel(loggingLevel);
                }
                setMediatorName(unit.getMediatorName());
                setTargeting(mediationParams.getRestrictedData());
                // build() registers the API key with the application context, and onStartSession
                // then opens the session whose first start callback completes initialization.
                builder.build(activity.getApplicationContext(), apiKey);
                FlurryAgent.onStartSession(activity.getApplicationContext());

            } else {
                updateConsent(null, consentStrings, mediationParams.getRestrictedData());
                listener.onInitializationFinished(new RequestParams(adSpaceName, adTargeting));
            }
        } else {
            listener.onInitializationFailed(LoadingError.InternalError);
        }
    }

    /**
     * Prints the error name and code, then maps the type: FETCH fails the load with NoFill, RENDER
     * reports a show failure, and any other type is only printed. A null type counts as no fill,
     * so (null, 3) prints a null name with code 3 and fails the load.
     */
    public static void processFlurryAdErrorType(@NonNull UnifiedAdCallback unifiedAdCallback, @Nullable FlurryAdErrorType errorType, int errorCode) {
        if (errorType != null) {
            unifiedAdCallback.printError(errorType.name(), errorCode);
            switch (errorType) {
                case FETCH:
                    unifiedAdCallback.onAdLoadFailed(LoadingError.NoFill);
                    break;
                case RENDER:
                    unifiedAdCallback.onAdShowFailed();
                    break;
            }
        } else {
            unifiedAdCallback.printError(null, errorCode);
            unifiedAdCallback.onAdLoadFailed(LoadingError.NoFill);
        }
    }

    /**
     * Registers Appodeal's SDK version as an origin under the mediator name; a null or empty name
     * skips this.
     */
    private void setMediatorName(@Nullable String name) {
        if (!TextUtils.isEmpty(name)) {
            FlurryAgent.addOrigin(name, Appodeal.getVersion());
        }
    }

    /**
     * Location reporting is always set from the restricted data. Gender is set only when known,
     * with anything other than MALE or FEMALE sent as UNKNOWN, and age only when it is non-null.
     */
    private void setTargeting(@NonNull RestrictedData restrictedData) {
        FlurryAgent.setReportLocation(restrictedData.canSendLocation());
        UserSettings.Gender gender = restrictedData.getGender();
        if (gender != null) {
            switch (gender) {
                case MALE:
                    FlurryAgent.setGender(Constants.MALE);
                    break;
                case FEMALE:
                    FlurryAgent.setGender(Constants.FEMALE);
                    break;
                default:
                    FlurryAgent.setGender(Constants.UNKNOWN);
            }
        }
        Integer age = restrictedData.getAge();
        if (age != null) {
            FlurryAgent.setAge(age);
        }
    }

    @Override
    public void setLogging(boolean enabled) {
        if (enabled) {
            // The level is applied to the builder only during a fresh initialize. Changing this
            // after the session has started has no effect on it.
            loggingLevel = android.util.Log.VERBOSE;
        } else {
            loggingLevel = 0;
        }
    }

    /**
     * Consent is passed only when the user is in GDPR scope and at least one consent string was
     * parsed. With a builder, consent is attached before build(); with null, the running session
     * is updated. Because of the outer check, the GDPR flag given to FlurryConsent is always true
     * here.
     */
    @VisibleForTesting
    public void updateConsent(@Nullable FlurryAgent.Builder builderWithConsent, @Nullable JSONObject consents, @NonNull RestrictedData restrictedData) {
        Map<String, String> consentsMap = jsonToMap(consents);
        if (restrictedData.isUserInGdprScope() && !consentsMap.isEmpty()) {
            if (builderWithConsent == null) {
                FlurryAgent.updateFlurryConsent(new FlurryConsent(restrictedData.isUserInGdprScope(), consentsMap));
            } else {
                builderWithConsent.withConsent(new FlurryConsent(restrictedData.isUserInGdprScope(), consentsMap));
            }
        }
    }

    /**
     * Copies each key of the JSON object into a string map; null input gives an empty map, and a
     * key whose value getString rejects is skipped without failing the rest.
     */
    @VisibleForTesting
    Map<String, String> jsonToMap(@Nullable JSONObject jsonObject) {
        Map<String, String> consentsMap = new HashMap<>();
        if (jsonObject != null) {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    consentsMap.put(key, jsonObject.getString(key));
                } catch (JSONException ignored) {
                }
            }
        }
        return consentsMap;
    }

    /**
     * For interstitial, video and rewarded, a load is canceled while any of those three is
     * showing; all other cases fall through to the base check.
     */
    @Override
    public LoadingError verifyLoadAvailability(@NonNull AdType adType) {
        if (adType == AdType.Interstitial || adType == AdType.Video || adType == AdType.Rewarded) {
            if (isInterstitialShowing() || isVideoShowing() || isRewardedShowing()) {
                return LoadingError.Canceled;
            }
        }
        return super.verifyLoadAvailability(adType);
    }

    /**
     * Immersive mode never expires the ad. On ConfChanged it expires only when the given activity
     * declares orientation handling. On Resumed it expires unless the stored activity is still
     * present, is the resumed one and, on API 18 or later, is not destroyed. Other states never
     * expire it.
     */
    public static boolean shouldExpireOnAppStateChange(@Nullable WeakReference<Activity> activityWeakReference, @Nullable Activity activity, @NonNull AppState type, boolean isImmersiveModeEnabled) {
        boolean shouldExpire = !isImmersiveModeEnabled;
        if (shouldExpire) {
            switch (type) {
                case ConfChanged:
                    shouldExpire = activity != null && isActivityHandleConfigChanges(activity);
                    break;
                case Resumed:
                    shouldExpire = activityWeakReference == null
                            || activityWeakReference.get() == null
                            || (activityWeakReference.get() != activity)
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activityWeakReference.get().isDestroyed());
                    break;
                default:
                    shouldExpire = false;
                    break;
            }
        }
        return shouldExpire;
    }

    /**
     * Per-network values built once at initialization and handed to every format adapter.
     */
    public static final class RequestParams {
        public final String adSpaceName;
        public final FlurryAdTargeting adTargeting;

        @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
        public RequestParams(String adSpaceName, FlurryAdTargeting adTargeting) {
            this.adSpaceName = adSpaceName;
            this.adTargeting = adTargeting;
        }
    }

    /**
     * Describes the adapter to the mediation layer: its name, version, the Flurry classes and
     * INTERNET permission it needs, the Flurry fullscreen activity rule, and the factory for the
     * network.
     */
    public static class builder extends AdNetworkBuilder {

        public builder() {
        }

        @Override
        public String getName() {
            return "flurry";
        }

        @Override
        public String getAdapterVersion() {
            return "1";
        }

        @Override
        public String[] getRequiredClasses() {
            return new String[]{
                    "com.flurry.android.ads.FlurryAdBanner",
                    "com.flurry.android.ads.FlurryAdNative",
                    "com.flurry.android.ads.FlurryAdInterstitial",
                    "com.flurry.android.FlurryAgent",
            };
        }

        @Override
        public String[] getRequiredPermissions() {
            return new String[]{
                    "android.permission.INTERNET"
            };
        }

        @Override
        public ActivityRule[] getAdActivityRules() {
            return new ActivityRule[]{
                    new ActivityRule.Builder("com.flurry.android.FlurryFullscreenTakeoverActivity").build()
            };
        }

        @Override
        public boolean isOptional() {
            return true;
        }

        @Override
        public FlurryNetwork build() {
            return new FlurryNetwork(this);
        }
    }
}
