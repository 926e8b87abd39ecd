/*
 * Connects the host to the MoPub SDK. initialize turns each ad unit into RequestParams and answers
 * queued listeners once the single SDK start finishes; the create methods give the ads that
 * consume those params. Static helpers serve those ads. processLoadFailure maps MoPub error codes,
 * and the receiver helpers move a MoPubView's screen-state receiver between contexts through
 * reflection. rewardedRouter fans MoPub's one global rewarded listener out by ad unit key, and the
 * consent helpers wrap MoPub's consent dialog. The three static maps are shared by every
 * MopubNetwork instance.
 */
package com.appodeal.ads.adapters.mopub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdNetworkBuilder;
import com.appodeal.ads.AdNetworkMediationParams;
import com.appodeal.ads.AdUnit;
import com.appodeal.ads.LoadingError;
import com.appodeal.ads.NetworkInitializationListener;
import com.appodeal.ads.RestrictedData;
import com.appodeal.ads.UserSettings;
import com.appodeal.ads.adapters.mopub.banner.MopubBanner;
import com.appodeal.ads.adapters.mopub.interstitial.MopubInterstitial;
import com.appodeal.ads.adapters.mopub.mrec.MopubMrec;
import com.appodeal.ads.adapters.mopub.native_ad.MopubNative;
import com.appodeal.ads.adapters.mopub.rewarded_video.MopubRewarded;
import com.appodeal.ads.adapters.mopub.video.MopubVideo;
import com.appodeal.ads.unified.UnifiedAdCallback;
import com.appodeal.ads.unified.UnifiedBanner;
import com.appodeal.ads.unified.UnifiedInterstitial;
import com.appodeal.ads.unified.UnifiedMrec;
import com.appodeal.ads.unified.UnifiedNative;
import com.appodeal.ads.unified.UnifiedRewarded;
import com.appodeal.ads.unified.UnifiedVideo;
import com.appodeal.ads.utils.ActivityRule;
import com.appodeal.ads.utils.Log;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * MoPub adapter; the SDK is initialized once with the first ad unit's key, and each ad unit gets
 * RequestParams with its key, its data and the user's targeting.
 */
public class MopubNetwork extends AdNetwork<MopubNetwork.RequestParams> {

    /**
     * Rewarded video events of MoPub come to one listener for all keys, which hands each event on
     * to the listener subscribed for its key.
     */
    private static final Map<String, MoPubRewardedVideoListener> rewardedListeners = new HashMap<>();
    /**
     * The context that each MoPub screen-state receiver is registered on.
     */
    private static final Map<BroadcastReceiver, Context> subscribedReceivers = new WeakHashMap<>();
    /**
     * The ad units that wait for the SDK: MoPub answers only the first call while it initializes,
     * so every ad unit initialized in the meantime hears when it has finished.
     */
    private static final Map<NetworkInitializationListener<RequestParams>, RequestParams> pendingInitializations = new LinkedHashMap<>();

    /**
     * Read only when initialize starts the SDK; it is NONE until setLogging changes it.
     */
    private MoPubLog.LogLevel logLevel = MoPubLog.LogLevel.NONE;

    public MopubNetwork(AdNetworkBuilder builder) {
        super(builder);
    }

    @Override
    public String getVersion() {
        return MoPub.SDK_VERSION;
    }

    @Override
    protected void initialize(@NonNull Activity activity,
                              @NonNull AdUnit adUnit,
                              @NonNull AdNetworkMediationParams mediationParams,
                              @NonNull final NetworkInitializationListener<RequestParams> listener) throws Exception {
        // getString throws when mopub_key is missing, so initialize fails through its declared
        // exception.
        String mopubKey = adUnit.getJsonData().getString("mopub_key");
        RestrictedData restrictedData = mediationParams.getRestrictedData();
        // getKeywords gives null targeting keywords when the host supplies neither age nor gender.
        final RequestParams requestParams = new RequestParams(mopubKey, adUnit.getJsonData(),
                getKeywords(restrictedData), restrictedData.getLocation());
        // The SDK is initialized once; ad units that come after it has finished finish at once.
        if (MoPub.isSdkInitialized()) {
            listener.onInitializationFinished(requestParams);
            return;
        }
        // A non-empty queue means an earlier call has already started the SDK and is waiting; this
        // listener joins the queue and is answered with the others.
        boolean initializing = !pendingInitializations.isEmpty();
        // Keyed by listener: if the same listener is initialized twice before the SDK finishes,
        // only its latest params are kept, in its first position.
        pendingInitializations.put(listener, requestParams);
        if (initializing) {
            return;
        }
        // The key of the first queued ad unit configures the SDK; later ad units only supply their
        // own RequestParams.
        SdkConfiguration configuration = new SdkConfiguration.Builder(mopubKey)
                .withLogLevel(logLevel)
                .build();
        // An activity, not the application, so that MoPub also initializes its rewarded videos.
        MoPub.initializeSdk(activity, configuration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // The queue is copied and cleared before any listener runs, so a listener that
                // starts another initialize cannot change the map being iterated.
                Map<NetworkInitializationListener<RequestParams>, RequestParams> finished = new LinkedHashMap<>(pendingInitializations);
                pendingInitializations.clear();
                for (Map.Entry<NetworkInitializationListener<RequestParams>, RequestParams> entry : finished.entrySet()) {
                    try {
                        entry.getKey().onInitializationFinished(entry.getValue());
                    } catch (Exception exception) {
                        // A listener that throws is told initialization failed instead, and the
                        // rest of the queue is still answered.
                        entry.getKey().onInitializationFailed(LoadingError.InternalError);
                    }
                }
            }
        });
    }

    /**
     * MoPub's keywords for age and gender, such as "m_age:30,m_gender:f"; null when the host gives
     * neither.
     */
    @VisibleForTesting
    @Nullable
    static String getKeywords(@NonNull RestrictedData restrictedData) {
        // Example: age 25 alone gives "m_age:25", MALE alone gives "m_gender:m" with no leading
        // comma, and any other gender adds nothing.
        StringBuilder keywords = new StringBuilder();
        Integer age = restrictedData.getAge();
        if (age != null) {
            keywords.append("m_age:").append(age);
        }
        UserSettings.Gender gender = restrictedData.getGender();
        if (gender == UserSettings.Gender.MALE || gender == UserSettings.Gender.FEMALE) {
            // The comma is written only when an age was written first.
            keywords.append(keywords.length() > 0 ? "," : "")
                    .append("m_gender:").append(gender == UserSettings.Gender.MALE ? "m" : "f");
        }
        return keywords.length() > 0 ? keywords.toString() : null;
    }

    /**
     * An expired ad is reported as expiry; any other failure as a load failure, with the code
     * printed when there is one.
     */
    public static void processLoadFailure(@NonNull UnifiedAdCallback callback, @Nullable MoPubErrorCode errorCode) {
        // A null code is not EXPIRED, so it goes to load failure without printing anything.
        if (errorCode == MoPubErrorCode.EXPIRED) {
            callback.onAdExpired();
        } else {
            if (errorCode != null) {
                callback.printError(errorCode.toString(), errorCode.getIntCode());
            }
            callback.onAdLoadFailed(null);
        }
    }

    @Override
    public void setLogging(boolean enabled) {
        // Applied when the SDK is initialized, like Flurry's logging level.
        logLevel = enabled ? MoPubLog.LogLevel.DEBUG : MoPubLog.LogLevel.NONE;
    }

    /**
     * Each create method returns a new ad and none returns null, so every ad type is offered.
     */
    @Nullable
    @Override
    public UnifiedBanner<RequestParams> createBanner() {
        return new MopubBanner();
    }

    @Nullable
    @Override
    public UnifiedMrec<RequestParams> createMrec() {
        return new MopubMrec();
    }

    @Nullable
    @Override
    public UnifiedInterstitial<RequestParams> createInterstitial() {
        return new MopubInterstitial();
    }

    @Nullable
    @Override
    public UnifiedVideo<RequestParams> createVideo() {
        return new MopubVideo();
    }

    @Nullable
    @Override
    public UnifiedRewarded<RequestParams> createRewarded() {
        return new MopubRewarded();
    }

    @Nullable
    @Override
    public UnifiedNative<RequestParams> createNativeAd() {
        return new MopubNative();
    }

    /**
     * MoPubView registers a receiver for screen off and user present on its own context when it is
     * made; these helpers move it to the context of the activity that shows the ad, or take it
     * off. A null view is ignored.
     */
    public static void subscribeBroadcastReceiverByContext(@NonNull Context context, @Nullable MoPubView view) {
        // Null when view is null or the field cannot be read, and then nothing changes.
        BroadcastReceiver receiver = getScreenStateReceiver(view);
        if (receiver != null) {
            // Unregisters the receiver first from wherever it is now, MoPubView's own context or
            // an earlier activity, so one receiver is not left registered on two contexts.
            unsubscribeBroadcastReceiver(view);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(receiver, filter);
            // Records the new context so that unsubscribe unregisters the receiver from the right
            // one.
            subscribedReceivers.put(receiver, context);
        }
    }

    public static void subscribeBroadcastReceiverByContext(@NonNull Context context, @Nullable MoPubInterstitial interstitial) {
        // The interstitial's inner MoPubView carries the receiver; a null interstitial or an
        // unreadable field makes this do nothing.
        subscribeBroadcastReceiverByContext(context, getInterstitialView(interstitial));
    }

    public static void unsubscribeBroadcastReceiver(@Nullable MoPubView view) {
        BroadcastReceiver receiver = getScreenStateReceiver(view);
        if (receiver == null) {
            return;
        }
        // Removes the record and returns the context the receiver was moved to, or null when it
        // was never moved.
        Context context = subscribedReceivers.remove(receiver);
        if (context != null) {
            context.unregisterReceiver(receiver);
            return;
        }
        // Not moved yet: MoPubView takes it off its own context, where it registered it.
        try {
            // Calls MoPubView's private unregister method by reflection; any failure, such as the
            // method being absent, is only logged.
            Method unregister = MoPubView.class.getDeclaredMethod("unregisterScreenStateBroadcastReceiver");
            unregister.setAccessible(true);
            unregister.invoke(view);
        } catch (Exception e) {
            Log.log(e);
        }
    }

    public static void unsubscribeBroadcastReceiver(@Nullable MoPubInterstitial interstitial) {
        unsubscribeBroadcastReceiver(getInterstitialView(interstitial));
    }

    @Nullable
    private static BroadcastReceiver getScreenStateReceiver(@Nullable MoPubView view) {
        // Reads MoPubView's private receiver field by its name.
        return (BroadcastReceiver) getField(MoPubView.class, view, "mScreenStateReceiver");
    }

    @Nullable
    private static MoPubView getInterstitialView(@Nullable MoPubInterstitial interstitial) {
        return (MoPubView) getField(MoPubInterstitial.class, interstitial, "mInterstitialView");
    }

    @Nullable
    private static Object getField(@NonNull Class<?> type, @Nullable Object object, @NonNull String name) {
        if (object == null) {
            return null;
        }
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            Log.log(e);
            return null;
        }
    }

    /**
     * Routes MoPub's rewarded video events for the key to the listener; a later listener for the
     * same key replaces the earlier one. Fails, returning false, for an empty key or before the SDK
     * is initialized.
     */
    public static boolean subscribeRewardedListener(@Nullable String key, @NonNull MoPubRewardedVideoListener listener) {
        // Nothing is stored when this refuses, so no events reach the listener until a later call
        // succeeds.
        if (TextUtils.isEmpty(key) || !MoPub.isSdkInitialized()) {
            return false;
        }
        rewardedListeners.put(key, listener);
        // The same router is set on each successful subscription, so MoPub's single rewarded
        // listener is always the router.
        MoPubRewardedVideos.setRewardedVideoListener(rewardedRouter);
        return true;
    }

    @VisibleForTesting
    static final MoPubRewardedVideoListener rewardedRouter = new MoPubRewardedVideoListener() {
        @Override
        public void onRewardedVideoLoadSuccess(String adUnitId) {
            MoPubRewardedVideoListener listener = rewardedListeners.get(adUnitId);
            if (listener != null) {
                listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
            MoPubRewardedVideoListener listener = rewardedListeners.get(adUnitId);
            if (listener != null) {
                listener.onRewardedVideoLoadFailure(adUnitId, errorCode);
            }
        }

        @Override
        public void onRewardedVideoStarted(String adUnitId) {
            MoPubRewardedVideoListener listener = rewardedListeners.get(adUnitId);
            if (listener != null) {
                listener.onRewardedVideoStarted(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
            MoPubRewardedVideoListener listener = rewardedListeners.get(adUnitId);
            if (listener != null) {
                listener.onRewardedVideoPlaybackError(adUnitId, errorCode);
            }
        }

        @Override
        public void onRewardedVideoClicked(String adUnitId) {
            MoPubRewardedVideoListener listener = rewardedListeners.get(adUnitId);
            if (listener != null) {
                listener.onRewardedVideoClicked(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoClosed(String adUnitId) {
            MoPubRewardedVideoListener listener = rewardedListeners.get(adUnitId);
            if (listener != null) {
                listener.onRewardedVideoClosed(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
            // A completion can name several ad units, and each subscribed one hears it with the
            // full set and the same reward. A listener registered under two of those ids hears the
            // event twice.
            for (String adUnitId : adUnitIds) {
                MoPubRewardedVideoListener listener = rewardedListeners.get(adUnitId);
                if (listener != null) {
                    listener.onRewardedVideoCompleted(adUnitIds, reward);
                }
            }
        }
    };

    public static boolean shouldShowConsentDialog() {
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        // False when MoPub gives no personal information manager.
        return manager != null && manager.shouldShowConsentDialog();
    }

    /**
     * Loads and shows MoPub's consent dialog; the listener hears once, when the user has chosen, or
     * at once when the dialog cannot be loaded or shown.
     */
    public static void showConsentDialog(@NonNull Activity activity, @NonNull final ConsentListener listener) {
        final PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        if (manager == null) {
            listener.onConsentDialogClosed();
            return;
        }
        // The status listener is subscribed before showConsentDialog, so a choice made at once is
        // not missed.
        manager.loadConsentDialog(new ConsentDialogListener() {
            @Override
            public void onConsentDialogLoaded() {
                ConsentStatusChangeListener statusListener = new ConsentStatusChangeListener() {
                    @Override
                    public void onConsentStateChange(@NonNull ConsentStatus oldStatus, @NonNull ConsentStatus newStatus, boolean canCollectPersonalInformation) {
                        // Unsubscribes itself on the first change, so the listener hears only once
                        // even if the status changes again.
                        manager.unsubscribeConsentStatusChangeListener(this);
                        listener.onConsentDialogClosed();
                    }
                };
                manager.subscribeConsentStatusChangeListener(statusListener);
                // false means the dialog was not shown. The status listener is removed so that a
                // later status change cannot call the listener a second time.
                if (!manager.showConsentDialog()) {
                    manager.unsubscribeConsentStatusChangeListener(statusListener);
                    listener.onConsentDialogClosed();
                }
            }

            @Override
            public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode) {
                listener.onConsentDialogClosed();
            }
        });
    }

    /**
     * One callback covers every outcome: a choice made, a failed load, a dialog not shown or no
     * manager.
     */
    public interface ConsentListener {
        void onConsentDialogClosed();
    }

    /**
     * Per ad unit values passed to every MoPub ad: the key, the ad unit's data (banner size,
     * rewarded type) and the user's targeting, where the host gives it.
     */
    public static final class RequestParams {
        /**
         * Taken from the ad unit's mopub_key; never null, because getString throws when the key is
         * missing.
         */
        public final String mopubKey;
        public final JSONObject jsonData;
        /**
         * Null when the user gave neither age nor gender.
         */
        @Nullable
        public final String mopubTargetKeywords;
        @Nullable
        public final Location mopubTargetLocation;

        @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
        public RequestParams(String mopubKey, JSONObject jsonData, @Nullable String mopubTargetKeywords, @Nullable Location mopubTargetLocation) {
            this.mopubKey = mopubKey;
            this.jsonData = jsonData;
            this.mopubTargetKeywords = mopubTargetKeywords;
            this.mopubTargetLocation = mopubTargetLocation;
        }
    }

    /**
     * build returns a new MopubNetwork on each call, and all of them share the static state above.
     */
    public static class builder extends AdNetworkBuilder {

        @Override
        public String getName() {
            // Must match the package and class name for Example's lookup: "mopub" gives
            // com.appodeal.ads.adapters.mopub.MopubNetwork$builder.
            return "mopub";
        }

        @Override
        public String getAdapterVersion() {
            return "1";
        }

        @Override
        public String[] getRequiredClasses() {
            return new String[]{
                    "com.mopub.common.MoPub",
                    "com.mopub.mobileads.MoPubView",
                    "com.mopub.mobileads.MoPubInterstitial",
                    "com.mopub.mobileads.MoPubRewardedVideos",
                    "com.mopub.nativeads.MoPubNative",
            };
        }

        @Override
        public String[] getRequiredPermissions() {
            return new String[]{
                    "android.permission.INTERNET",
                    "android.permission.ACCESS_NETWORK_STATE"
            };
        }

        @Override
        public ActivityRule[] getAdActivityRules() {
            return new ActivityRule[]{
                    new ActivityRule.Builder("com.mopub.mobileads.MoPubActivity").build(),
                    new ActivityRule.Builder("com.mopub.mobileads.MraidActivity").build(),
                    new ActivityRule.Builder("com.mopub.mobileads.RewardedMraidActivity").build(),
                    new ActivityRule.Builder("com.mopub.mobileads.MraidVideoPlayerActivity").build(),
                    new ActivityRule.Builder("com.mopub.common.MoPubBrowser").build(),
                    new ActivityRule.Builder("com.mopub.common.privacy.ConsentDialogActivity").build()
            };
        }

        @Override
        public MopubNetwork build() {
            return new MopubNetwork(this);
        }
    }
}
