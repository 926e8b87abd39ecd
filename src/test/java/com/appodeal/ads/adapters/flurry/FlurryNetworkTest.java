/*
 * Robolectric tests of FlurryNetwork and its ad adapters. Where a fetch is expected to end in no
 * fill, they run against the Flurry SDK itself; where the SDK's callbacks must be driven by hand,
 * they use Mockito mocks. The initialize helper runs an initialization and hands its RequestParams
 * to the banner, fullscreen and native loads. Other tests reach the package-private listeners
 * through AdapterTest.create and call the static helpers for error mapping, expiry, consent and
 * targeting directly.
 */
package com.appodeal.ads.adapters.flurry;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;

import com.appodeal.ads.AdType;
import com.appodeal.ads.LoadingError;
import com.appodeal.ads.Native;
import com.appodeal.ads.NetworkInitializationListener;
import com.appodeal.ads.RestrictedData;
import com.appodeal.ads.adapters.AdapterTest;
import com.appodeal.ads.unified.UnifiedAdCallback;
import com.appodeal.ads.unified.UnifiedBanner;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.appodeal.ads.unified.UnifiedBannerParams;
import com.appodeal.ads.unified.UnifiedFullscreenAd;
import com.appodeal.ads.unified.UnifiedFullscreenAdCallback;
import com.appodeal.ads.unified.UnifiedInterstitialParams;
import com.appodeal.ads.unified.UnifiedNative;
import com.appodeal.ads.unified.UnifiedNativeAd;
import com.appodeal.ads.unified.UnifiedNativeCallback;
import com.appodeal.ads.unified.UnifiedNativeParams;
import com.appodeal.ads.unified.UnifiedRewardedParams;
import com.appodeal.ads.unified.UnifiedVideoParams;
import com.appodeal.ads.utils.app.AppState;
import com.flurry.android.Constants;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.FlurryConsent;
import com.flurry.android.FlurryFullscreenTakeoverActivity;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.flurry.android.ads.FlurryAdNativeListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyByte;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

public class FlurryNetworkTest extends AdapterTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts with a fresh
     * network and no showing state left from another test.
     */
    private final FlurryNetwork network = new FlurryNetwork.builder().build();

    @SuppressWarnings("unchecked")
    private FlurryNetwork.RequestParams initialize() throws Exception {
        NetworkInitializationListener<FlurryNetwork.RequestParams> listener = mock(NetworkInitializationListener.class);
        // The IAB entry under consent_strings becomes the consent map checked in the first test,
        // and placement_key becomes the ad space name.
        network.initialize(activity, unit("{app_key: 'KEY0000000000000000', placement_key: 'space',"
                + " consent_strings: {IAB: 'consent'}}"), params("{gdpr: true, consent: true}"), listener);
        awaitCalls(listener, 1);
        ArgumentCaptor<FlurryNetwork.RequestParams> requestParams = ArgumentCaptor.forClass(FlurryNetwork.RequestParams.class);
        verify(listener).onInitializationFinished(requestParams.capture());
        // Nothing logged: the replay of the resumed activity found the SDK's callbacks.
        assertTrue(ShadowLog.getLogsForTag("Appodeal").isEmpty());
        return requestParams.getValue();
    }

    @Test
    public void initializeStartsTheSessionWithConsentAndFinishesWithTheAdSpace() throws Exception {
        assertEquals("space", initialize().adSpaceName);
        assertTrue(FlurryAgent.isSessionActive());
        assertEquals(Collections.singletonMap("IAB", "consent"), FlurryAgent.getFlurryConsent().getConsentStrings());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onlyTheFirstSessionFinishesTheInitialization() throws Exception {
        NetworkInitializationListener<FlurryNetwork.RequestParams> listener = mock(NetworkInitializationListener.class);
        // Both mocks live only inside the try. The static mock keeps FlurryAgent from starting a
        // real session, and the construction mock records each builder the adapter creates, so the
        // first one can give up the session listener it was handed.
        try (MockedStatic<FlurryAgent> agent = mockStatic(FlurryAgent.class);
             MockedConstruction<FlurryAgent.Builder> builders = mockConstruction(FlurryAgent.Builder.class)) {
            network.initialize(activity, unit("{app_key: 'KEY', placement_key: 'space'}"), params("{}"), listener);
            ArgumentCaptor<FlurryAgentListener> sessions = ArgumentCaptor.forClass(FlurryAgentListener.class);
            verify(builders.constructed().get(0)).withListener(sessions.capture());
            // The SDK starts a new session each time the app comes back after a while away.
            sessions.getValue().onSessionStarted();
            // A second session start must not reach the listener again, which the check for no
            // further interactions below enforces.
            sessions.getValue().onSessionStarted();
        }
        verify(listener).onInitializationFinished(any());
        verifyNoMoreInteractions(listener);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void initializeFailsWithoutAnAppKeyOrOnAnAdActivity() throws Exception {
        NetworkInitializationListener<FlurryNetwork.RequestParams> listener = mock(NetworkInitializationListener.class);
        // A missing app_key surfaces as a JSONException thrown from initialize, not as a listener
        // failure.
        assertThrows(JSONException.class, () -> network.initialize(activity, unit("{placement_key: 'space'}"), params("{}"), listener));
        Activity adActivity = Robolectric.buildActivity(FlurryFullscreenTakeoverActivity.class).get();
        // Initializing from Flurry's own fullscreen takeover activity is refused with
        // InternalError, the only listener call in this test.
        network.initialize(adActivity, unit("{app_key: 'KEY', placement_key: 'space'}"), params("{}"), listener);
        verify(listener).onInitializationFailed(LoadingError.InternalError);
        verifyNoMoreInteractions(listener);
    }

    @Test
    public void bannerReportsTheFetchFailureAndIsDisplayedOnPrepareToShow() throws Exception {
        UnifiedBanner<FlurryNetwork.RequestParams> banner = network.createBanner();
        UnifiedBannerCallback callback = mock(UnifiedBannerCallback.class);
        FlurryNetwork.RequestParams requestParams = initialize();
        // The request params come from a real initialize, so the fetch goes to the SDK and ends in
        // a NoFill failure.
        banner.load(activity, new UnifiedBannerParams(), requestParams, callback);
        awaitCalls(callback, 2);
        verify(callback).onAdLoadFailed(LoadingError.NoFill);
        banner.onPrepareToShow(activity, new UnifiedBannerParams(), requestParams);
        // Counts are cumulative: four means two more invocations after the two from the failed
        // load, one of them the show failure checked next.
        awaitCalls(callback, 4);
        verify(callback).onAdShowFailed();
        // Destroying twice checks that a repeated onDestroy passes without an exception.
        banner.onDestroy();
        banner.onDestroy();
    }

    /**
     * The fullscreen jobs: the fetch reaches the SDK, show fails before an ad is ready, a resume on
     * another activity expires the ad, and a destroyed ad fails to show.
     */
    private void fullscreenJob(UnifiedFullscreenAd ad, Object adParams) throws Exception {
        UnifiedFullscreenAdCallback callback = fullscreenCallback();
        ad.load(activity, adParams, initialize(), callback);
        awaitCalls(callback, 2);
        verify(callback).onAdLoadFailed(LoadingError.NoFill);
        ad.show(activity, callback);
        // Showing after the failed load finds no ready ad and fails at once, with no wait.
        verify(callback).onAdShowFailed();
        // A resume of an activity other than the one loaded on expires the ad, matching the
        // shouldExpireOnAppStateChange cases below.
        ad.onAppStateChanged(Robolectric.buildActivity(Activity.class).get(), AppState.Resumed, callback, false);
        verify(callback).onAdExpired();
        ad.onDestroy();
        ad.show(activity, callback);
        // Two in total: the earlier show failure and this one after the destroy.
        verify(callback, times(2)).onAdShowFailed();
    }

    @Test
    public void interstitialJob() throws Exception {
        fullscreenJob(network.createInterstitial(), new UnifiedInterstitialParams());
    }

    @Test
    public void videoJob() throws Exception {
        fullscreenJob(network.createVideo(), new UnifiedVideoParams());
    }

    @Test
    public void rewardedJob() throws Exception {
        fullscreenJob(network.createRewarded(), new UnifiedRewardedParams());
    }

    @Test
    public void nativeReportsTheFetchFailure() throws Exception {
        UnifiedNative<FlurryNetwork.RequestParams> nativeAd = network.createNativeAd();
        UnifiedNativeCallback callback = mock(UnifiedNativeCallback.class);
        nativeAd.load(activity, new UnifiedNativeParams(Native.NativeAdType.NoVideo), initialize(), callback);
        awaitCalls(callback, 2);
        verify(callback).onAdLoadFailed(LoadingError.NoFill);
        nativeAd.onDestroy();
    }

    @Test
    public void nativeAdIsBuiltFromTheFlurryAssetsAndPassesImpressionsClicksAndDestroyOn() throws Exception {
        FlurryAdNative flurryAd = mock(FlurryAdNative.class);
        // Six mocked assets: appRating answers "4.5" and each other asset answers its own name
        // followed by " value", so the toString below shows which asset fed which field.
        for (String name : new String[]{"headline", "summary", "callToAction", "secHqImage", "secImage", "appRating"}) {
            FlurryAdNativeAsset asset = mock(FlurryAdNativeAsset.class);
            when(asset.getValue()).thenReturn(name.equals("appRating") ? "4.5" : name + " value");
            when(flurryAd.getAsset(name)).thenReturn(asset);
        }
        UnifiedNativeCallback callback = mock(UnifiedNativeCallback.class);
        // The listener is a nested class, named with a dollar sign for Class.forName, and its only
        // constructor takes the callback.
        FlurryAdNativeListener listener = create("flurry.native_ad.FlurryNative$FlurryNativeListener", callback);
        listener.onFetched(flurryAd);
        listener.onClicked(flurryAd);
        // An error after a successful fetch is still passed on, and a FETCH error becomes NoFill.
        listener.onError(flurryAd, FlurryAdErrorType.FETCH, 1);
        ArgumentCaptor<UnifiedNativeAd> captor = ArgumentCaptor.forClass(UnifiedNativeAd.class);
        verify(callback).onAdLoaded(captor.capture());
        verify(callback).onAdClicked();
        verify(callback).onAdLoadFailed(LoadingError.NoFill);
        UnifiedNativeAd ad = captor.getValue();
        // The mapping traced: headline to title, summary to description, callToAction to
        // callToAction, secHqImage to imageUrl, secImage to iconUrl, and appRating "4.5" to rating
        // 4.5.
        assertEquals("UnifiedNativeAd{title=headline value, description=summary value, callToAction=callToAction value,"
                + " imageUrl=secHqImage value, iconUrl=secImage value, rating=4.5}", ad.toString());
        View view = new View(activity);
        // An impression registers the shown view as the Flurry ad's tracking view, and destroy is
        // forwarded to the Flurry ad.
        ad.onAdImpression(view);
        verify(flurryAd).setTrackingView(view);
        ad.onDestroy();
        verify(flurryAd).destroy();
    }

    @Test
    public void errorTypesMapToLoadOrShowFailures() {
        UnifiedAdCallback callback = mock(UnifiedAdCallback.class);
        // FETCH prints its name and code, then reports NoFill, while RENDER below is a show
        // failure rather than a load failure.
        FlurryNetwork.processFlurryAdErrorType(callback, FlurryAdErrorType.FETCH, 1);
        verify(callback).printError("FETCH", 1);
        verify(callback).onAdLoadFailed(LoadingError.NoFill);
        FlurryNetwork.processFlurryAdErrorType(callback, FlurryAdErrorType.RENDER, 2);
        verify(callback).printError("RENDER", 2);
        verify(callback).onAdShowFailed();
        // CLICK only prints; the final check for no more interactions proves nothing else is
        // called.
        FlurryNetwork.processFlurryAdErrorType(callback, FlurryAdErrorType.CLICK, 3);
        verify(callback).printError("CLICK", 3);
        // A null type prints a null name and falls back to NoFill, which makes two NoFill failures
        // in all.
        FlurryNetwork.processFlurryAdErrorType(callback, null, 4);
        verify(callback).printError(null, 4);
        verify(callback, times(2)).onAdLoadFailed(LoadingError.NoFill);
        verifyNoMoreInteractions(callback);
    }

    @Test
    public void adsExpireOnResumeElsewhereAndOnConfigurationChangesThatTheActivityHandles() {
        WeakReference<Activity> loaded = new WeakReference<>(activity);
        Activity other = Robolectric.buildActivity(Activity.class).get();
        // With the last flag true nothing expires, even on a resume of another activity with no
        // loaded activity.
        assertFalse(FlurryNetwork.shouldExpireOnAppStateChange(null, other, AppState.Resumed, true));
        assertFalse(FlurryNetwork.shouldExpireOnAppStateChange(loaded, activity, AppState.Resumed, false));
        assertTrue(FlurryNetwork.shouldExpireOnAppStateChange(loaded, other, AppState.Resumed, false));
        // With no loaded activity reference, a resume expires the ad.
        assertTrue(FlurryNetwork.shouldExpireOnAppStateChange(null, activity, AppState.Resumed, false));
        assertFalse(FlurryNetwork.shouldExpireOnAppStateChange(loaded, other, AppState.Paused, false));
        assertFalse(FlurryNetwork.shouldExpireOnAppStateChange(loaded, null, AppState.ConfChanged, false));
        // While the manifest entry declares no configChanges, a configuration change on the loaded
        // activity keeps the ad.
        assertFalse(FlurryNetwork.shouldExpireOnAppStateChange(loaded, activity, AppState.ConfChanged, false));
        ActivityInfo info = new ActivityInfo();
        info.packageName = activity.getPackageName();
        info.name = Activity.class.getName();
        info.configChanges = ActivityInfo.CONFIG_ORIENTATION;
        // Declaring orientation in configChanges means the activity handles that change itself,
        // and then the same configuration change expires the ad.
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        assertTrue(FlurryNetwork.shouldExpireOnAppStateChange(loaded, activity, AppState.ConfChanged, false));
        Activity destroyed = Robolectric.buildActivity(Activity.class).setup().destroy().get();
        // A loaded activity that has been destroyed expires the ad even when it is the one
        // resumed.
        assertTrue(FlurryNetwork.shouldExpireOnAppStateChange(new WeakReference<>(destroyed), destroyed, AppState.Resumed, false));
    }

    @Test
    public void consentGoesToTheBuilderOrTheAgentOnlyInGdprScopeWithConsentStrings() throws Exception {
        JSONObject consents = new JSONObject("{IAB: 'consent', other: 1}");
        // jsonToMap keeps every key whatever its value type, two here, and returns an empty map
        // for null.
        assertEquals(2, network.jsonToMap(consents).size());
        assertTrue(network.jsonToMap(null).isEmpty());
        RestrictedData inScope = new RestrictedData(new JSONObject("{gdpr: true}"));
        FlurryAgent.Builder builder = mock(FlurryAgent.Builder.class);
        // Consent is left alone outside GDPR scope and when there are no consent strings, so the
        // builder sees no calls.
        network.updateConsent(builder, consents, new RestrictedData(new JSONObject("{gdpr: false}")));
        network.updateConsent(builder, null, inScope);
        verifyNoInteractions(builder);
        network.updateConsent(builder, consents, inScope);
        FlurryConsent consent = new FlurryConsent(true, network.jsonToMap(consents));
        // Mockito compares the argument by equals, so this holds if the adapter builds a
        // FlurryConsent equal to one made from the same two arguments.
        verify(builder).withConsent(consent);
        try (MockedStatic<FlurryAgent> agent = mockStatic(FlurryAgent.class)) {
            // Without a builder the consent goes straight to the agent.
            network.updateConsent(null, consents, inScope);
            agent.verify(() -> FlurryAgent.updateFlurryConsent(consent));
        }
    }

    @Test
    public void genderIsSentAsOneForMaleZeroForFemaleAndMinusOneOtherwise() throws Exception {
        // setTargeting is private, so it is invoked by reflection.
        Method setTargeting = FlurryNetwork.class.getDeclaredMethod("setTargeting", RestrictedData.class);
        setTargeting.setAccessible(true);
        try (MockedStatic<FlurryAgent> agent = mockStatic(FlurryAgent.class)) {
            setTargeting.invoke(network, new RestrictedData(new JSONObject("{gender: 'male', age: 30}")));
            agent.verify(() -> FlurryAgent.setGender(Constants.MALE));
            agent.verify(() -> FlurryAgent.setAge(30));
            setTargeting.invoke(network, new RestrictedData(new JSONObject("{gender: 'female'}")));
            agent.verify(() -> FlurryAgent.setGender(Constants.FEMALE));
            setTargeting.invoke(network, new RestrictedData(new JSONObject("{gender: 'other'}")));
            // A gender other than male or female is sent as UNKNOWN.
            agent.verify(() -> FlurryAgent.setGender(Constants.UNKNOWN));
            setTargeting.invoke(network, new RestrictedData(new JSONObject("{}")));
            // Three calls in all, so empty user data adds no setGender call.
            agent.verify(() -> FlurryAgent.setGender(anyByte()), times(3));
        }
    }

    @Test
    public void fullscreenLoadsAreCanceledWhileAFullscreenAdShows() {
        assertNull(network.verifyLoadAvailability(AdType.Video));
        network.setShowing(AdType.Rewarded, true);
        // Once a rewarded ad is marked showing, every AdType value is refused with Canceled, not
        // only the fullscreen ones.
        for (AdType adType : AdType.values()) {
            assertEquals(LoadingError.Canceled, network.verifyLoadAvailability(adType));
        }
    }

    @Test
    public void fullscreenListenersPassEachEventOnAndOnlyVideoAndRewardedFinish() throws Exception {
        // Each fullscreen listener gets the same sequence of SDK events with null ads, and each
        // event must reach the callback exactly once.
        for (String name : new String[]{"interstitial.FlurryInterstitialListener", "video.FlurryVideoListener", "rewarded_video.FlurryRewardedListener"}) {
            UnifiedFullscreenAdCallback callback = fullscreenCallback();
            FlurryAdInterstitialListener listener = create("flurry." + name, callback);
            listener.onFetched(null);
            listener.onDisplay(null);
            listener.onClicked(null);
            listener.onVideoCompleted(null);
            listener.onClose(null);
            listener.onError(null, FlurryAdErrorType.RENDER, 1);
            verify(callback).onAdLoaded();
            verify(callback).onAdShown();
            verify(callback).onAdClicked();
            // Only the interstitial listener drops the video completion, so its expected count is
            // zero.
            verify(callback, times(name.contains("Interstitial") ? 0 : 1)).onAdFinished();
            verify(callback).onAdClosed();
            verify(callback).onAdShowFailed();
        }
        UnifiedBannerCallback callback = mock(UnifiedBannerCallback.class);
        View view = new View(activity);
        // The banner listener takes the view, the callback and a height of 50.
        FlurryAdBannerListener listener = create("flurry.banner.FlurryBannerListener", view, callback, 50);
        listener.onFetched(null);
        listener.onClicked(null);
        listener.onError(null, FlurryAdErrorType.FETCH, 1);
        // The banner loads with a width that matches the parent and the height given to the
        // listener.
        verify(callback).onAdLoaded(view, ViewGroup.LayoutParams.MATCH_PARENT, 50);
        verify(callback).onAdClicked();
        verify(callback).onAdLoadFailed(LoadingError.NoFill);
        // A banner FETCH error is a load failure and never a show failure.
        verify(callback, never()).onAdShowFailed();
    }
}
