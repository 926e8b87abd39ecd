/*
 * Tests the MoPub adapter under Robolectric. Each test initializes an ad unit from JSON through
 * the network, then drives one ad type's load, show, app-state and destroy calls and checks what
 * reaches the mocked host callbacks. The initialize helper returns the RequestParams the listener
 * receives, so every load starts from a parsed key, the ad-unit JSON and targeting. Outside the
 * static mocks, loads reach the SDK and are expected to fail, ending in printError and then
 * onAdLoadFailed(null), which the tests wait for with awaitCalls. MoPub and MopubNetwork statics
 * are mocked only inside try-with-resources blocks, which restore the real methods on close.
 */
package com.appodeal.ads.adapters.mopub;

import android.content.Intent;

import com.appodeal.ads.LoadingError;
import com.appodeal.ads.Native;
import com.appodeal.ads.NetworkInitializationListener;
import com.appodeal.ads.adapters.AdapterTest;
import com.appodeal.ads.adapters.mopub.video.MopubVideo;
import com.appodeal.ads.unified.UnifiedAdCallback;
import com.appodeal.ads.unified.UnifiedBanner;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.appodeal.ads.unified.UnifiedBannerParams;
import com.appodeal.ads.unified.UnifiedFullscreenAd;
import com.appodeal.ads.unified.UnifiedFullscreenAdCallback;
import com.appodeal.ads.unified.UnifiedInterstitialParams;
import com.appodeal.ads.unified.UnifiedMrecCallback;
import com.appodeal.ads.unified.UnifiedMrecParams;
import com.appodeal.ads.unified.UnifiedNative;
import com.appodeal.ads.unified.UnifiedNativeCallback;
import com.appodeal.ads.unified.UnifiedNativeParams;
import com.appodeal.ads.unified.UnifiedRewardedCallback;
import com.appodeal.ads.unified.UnifiedRewardedParams;
import com.appodeal.ads.unified.UnifiedVideoCallback;
import com.appodeal.ads.unified.UnifiedVideoParams;
import com.appodeal.ads.utils.app.AppState;
import com.mopub.common.MoPub;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import org.json.JSONException;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

public class MopubNetworkTest extends AdapterTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own network
     * object.
     */
    private final MopubNetwork network = new MopubNetwork.builder().build();

    @SuppressWarnings("unchecked")
    private MopubNetwork.RequestParams initialize(String adUnitJson, String userJson) throws Exception {
        NetworkInitializationListener<MopubNetwork.RequestParams> listener = mock(NetworkInitializationListener.class);
        network.initialize(activity, unit(adUnitJson), params(userJson), listener);
        awaitCalls(listener, 1);
        ArgumentCaptor<MopubNetwork.RequestParams> requestParams = ArgumentCaptor.forClass(MopubNetwork.RequestParams.class);
        verify(listener).onInitializationFinished(requestParams.capture());
        return requestParams.getValue();
    }

    /**
     * An empty user object gives no age, gender or location to target.
     */
    private MopubNetwork.RequestParams initialize(String adUnitJson) throws Exception {
        return initialize(adUnitJson, "{}");
    }

    @Test
    public void initializeFinishesWithTheKeyAndTheTargetingThatTheHostAllows() throws Exception {
        // Age 30 and gender female become "m_age:30,m_gender:f", and the location is kept because
        // the user is not in GDPR scope. The ad-unit JSON is passed on whole, so the width stays
        // readable.
        MopubNetwork.RequestParams requestParams = initialize("{mopub_key: 'key', width: 300}",
                "{age: 30, gender: 'female', location: {lat: 1.5, lon: 2}}");
        assertEquals("key", requestParams.mopubKey);
        assertEquals(300, requestParams.jsonData.getInt("width"));
        assertEquals("m_age:30,m_gender:f", requestParams.mopubTargetKeywords);
        assertEquals(1.5, requestParams.mopubTargetLocation.getLatitude(), 0);
        // In GDPR scope without consent, the user data cannot be sent, so both keyword and
        // location targeting are null.
        requestParams = initialize("{mopub_key: 'key'}", "{gdpr: true, age: 30, gender: 'male', location: {lat: 1, lon: 2}}");
        assertNull(requestParams.mopubTargetKeywords);
        assertNull(requestParams.mopubTargetLocation);
        assertEquals("m_gender:m", initialize("{mopub_key: 'key'}", "{gender: 'male'}").mopubTargetKeywords);
        // Without mopub_key, initialize throws synchronously, before the listener is ever called.
        assertThrows(JSONException.class, () -> network.initialize(activity, unit("{}"), params("{}"), mock(NetworkInitializationListener.class)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void adUnitsInitializedWhileTheSdkInitializesAllFinishWithIt() throws Exception {
        NetworkInitializationListener<MopubNetwork.RequestParams> first = mock(NetworkInitializationListener.class);
        NetworkInitializationListener<MopubNetwork.RequestParams> second = mock(NetworkInitializationListener.class);
        // With MoPub mocked, initializeSdk does nothing. The test calls the captured SDK listener
        // itself, which stands for the SDK finishing.
        try (MockedStatic<MoPub> moPub = mockStatic(MoPub.class)) {
            network.initialize(activity, unit("{mopub_key: 'first'}"), params("{}"), first);
            network.initialize(activity, unit("{mopub_key: 'second'}"), params("{}"), second);
            // MoPub answers only the first call while it initializes.
            ArgumentCaptor<SdkInitializationListener> sdkListener = ArgumentCaptor.forClass(SdkInitializationListener.class);
            // The default times(1) means two ad-unit initializations led to only one initializeSdk
            // call.
            moPub.verify(() -> MoPub.initializeSdk(any(), any(), sdkListener.capture()));
            sdkListener.getValue().onInitializationFinished();
        }
        verify(first).onInitializationFinished(any());
        ArgumentCaptor<MopubNetwork.RequestParams> requestParams = ArgumentCaptor.forClass(MopubNetwork.RequestParams.class);
        // The waiting unit finishes with its own parameters, not those of the unit that started
        // the SDK.
        verify(second).onInitializationFinished(requestParams.capture());
        assertEquals("second", requestParams.getValue().mopubKey);
    }

    /**
     * Counts the receivers registered on the Robolectric application that listen for screen-off,
     * that is, the adapter's screen receivers.
     */
    private static long screenReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)).count();
    }

    @Test
    public void bannerLoadsWithTheReceiverOnlyWhileShownOrResumed() throws Exception {
        UnifiedBanner<MopubNetwork.RequestParams> banner = network.createBanner();
        UnifiedBannerCallback callback = mock(UnifiedBannerCallback.class);
        banner.load(activity, new UnifiedBannerParams(), initialize("{mopub_key: 'banner'}"), callback);
        // Loading alone registers no receiver.
        assertEquals(0, screenReceivers());
        banner.onShow();
        // A second onShow while already shown must not add a second receiver.
        banner.onShow();
        assertEquals(1, screenReceivers());
        banner.onHide();
        assertEquals(0, screenReceivers());
        banner.onAppStateChanged(activity, AppState.Resumed, callback, false);
        assertEquals(1, screenReceivers());
        banner.onAppStateChanged(activity, AppState.Paused, callback, false);
        assertEquals(0, screenReceivers());
        // The load is expected to fail with two callback calls: printError, then
        // onAdLoadFailed(null).
        awaitCalls(callback, 2);
        verify(callback).printError(anyString(), anyInt());
        verify(callback).onAdLoadFailed(null);
        banner.onDestroy();
    }

    @Test
    public void bannerLargerThanTheSpaceFailsBeforeAnyRequest() throws Exception {
        UnifiedBannerCallback callback = mock(UnifiedBannerCallback.class);
        // No awaitCalls is needed here: a size that does not fit fails synchronously with
        // IncorrectAdunit.
        network.createBanner().load(activity, new UnifiedBannerParams(), initialize("{mopub_key: 'banner', width: 728, height: 90}"), callback);
        verify(callback).onAdLoadFailed(LoadingError.IncorrectAdunit);
        // A height of 250 with no width is rejected the same way.
        network.createBanner().load(activity, new UnifiedBannerParams(), initialize("{mopub_key: 'banner', height: 250}"), callback);
        verify(callback, times(2)).onAdLoadFailed(LoadingError.IncorrectAdunit);
        // Neither failed banner registers a screen receiver.
        assertEquals(0, screenReceivers());
    }

    @Test
    public void mrecReportsTheLoadFailure() throws Exception {
        UnifiedMrecCallback callback = mock(UnifiedMrecCallback.class);
        network.createMrec().load(activity, new UnifiedMrecParams(), initialize("{mopub_key: 'mrec'}"), callback);
        awaitCalls(callback, 2);
        verify(callback).onAdLoadFailed(null);
    }

    /**
     * The fullscreen jobs: the load reaches the SDK and its failure is reported, and show fails
     * before an ad is ready.
     */
    private UnifiedFullscreenAdCallback fullscreenJob(UnifiedFullscreenAd ad, Object adParams, String adUnitJson) throws Exception {
        // The show call after a failed load finds no ready ad, so it reports onAdShowFailed.
        // onDestroy then runs to check that it does not throw on an unloaded ad.
        UnifiedFullscreenAdCallback callback = fullscreenCallback();
        ad.load(activity, adParams, initialize(adUnitJson), callback);
        awaitCalls(callback, 2);
        verify(callback).printError(anyString(), anyInt());
        verify(callback).onAdLoadFailed(null);
        ad.show(activity, callback);
        verify(callback).onAdShowFailed();
        ad.onDestroy();
        return callback;
    }

    @Test
    public void interstitialJob() throws Exception {
        fullscreenJob(network.createInterstitial(), new UnifiedInterstitialParams(), "{mopub_key: 'interstitial'}");
    }

    @Test
    public void videoJob() throws Exception {
        fullscreenJob(network.createVideo(), new UnifiedVideoParams(), "{mopub_key: 'video'}");
    }

    @Test
    public void rewardedLoadsARewardedVideoOrAnInterstitialByItsType() throws Exception {
        fullscreenJob(network.createRewarded(), new UnifiedRewardedParams(), "{mopub_key: 'rewarded', type: 'rewarded'}");
        // The type field picks the loader: 'rewarded' and 'interstitial' both reach the SDK and
        // fail the same way.
        fullscreenJob(network.createRewarded(), new UnifiedRewardedParams(), "{mopub_key: 'rewarded', type: 'interstitial'}");
        UnifiedRewardedCallback callback = mock(UnifiedRewardedCallback.class);
        // Any other type fails at once with IncorrectAdunit.
        network.createRewarded().load(activity, new UnifiedRewardedParams(), initialize("{mopub_key: 'rewarded', type: 'other'}"), callback);
        verify(callback).onAdLoadFailed(LoadingError.IncorrectAdunit);
    }

    @Test
    public void nativeLoadsStaticAdsAndCancelsVideoOnes() throws Exception {
        UnifiedNative<MopubNetwork.RequestParams> nativeAd = network.createNativeAd();
        UnifiedNativeCallback callback = mock(UnifiedNativeCallback.class);
        MopubNetwork.RequestParams requestParams = initialize("{mopub_key: 'native'}");
        // A video native request is cancelled synchronously, before any SDK call.
        nativeAd.load(activity, new UnifiedNativeParams(Native.NativeAdType.Video), requestParams, callback);
        verify(callback).onAdLoadFailed(LoadingError.Canceled);
        nativeAd.load(activity, new UnifiedNativeParams(Native.NativeAdType.NoVideo), requestParams, callback);
        // The count of three includes the earlier Canceled call, so the static load adds two more
        // calls, ending in onAdLoadFailed(null).
        awaitCalls(callback, 3);
        verify(callback).onAdLoadFailed(null);
    }

    @Test
    public void consentDialogComesFirstAndTheReceiverIsSubscribedOncePerShow() throws Exception {
        MopubNetwork.ConsentListener listener = mock(MopubNetwork.ConsentListener.class);
        // The SDK must be initialized before the real consent dialog can answer the listener.
        initialize("{mopub_key: 'consent'}");
        MopubNetwork.showConsentDialog(activity, listener);
        awaitCalls(listener, 1);
        MoPubInterstitial interstitial = mock(MoPubInterstitial.class);
        when(interstitial.isReady()).thenReturn(true);
        MopubVideo video = new MopubVideo();
        // CALLS_REAL_METHODS keeps the rest of MopubNetwork real, so only the consent check and
        // the dialog are replaced.
        try (MockedStatic<MopubNetwork> mopub = mockStatic(MopubNetwork.class, CALLS_REAL_METHODS)) {
            mopub.when(MopubNetwork::shouldShowConsentDialog).thenReturn(true);
            ArgumentCaptor<MopubNetwork.ConsentListener> consent = ArgumentCaptor.forClass(MopubNetwork.ConsentListener.class);
            // Capturing the listener without calling it keeps the dialog open until the test
            // closes it.
            mopub.when(() -> MopubNetwork.showConsentDialog(any(), consent.capture())).thenAnswer(invocation -> null);
            UnifiedVideoCallback callback = mock(UnifiedVideoCallback.class);
            // Gives the video a ready interstitial without loading one.
            setInterstitial(video, interstitial);
            video.show(activity, callback);
            // Show is held back while the consent dialog is open.
            verify(interstitial, never()).show();
            consent.getValue().onConsentDialogClosed();
            verify(interstitial).show();
            video.onAppStateChanged(activity, AppState.Resumed, callback, true);
            // Two resumes with the ad visible must subscribe the screen receiver only once per
            // show, as the default times(1) in the next verify requires.
            video.onAppStateChanged(activity, AppState.Resumed, callback, true);
            mopub.verify(() -> MopubNetwork.subscribeBroadcastReceiverByContext(activity, interstitial));
            // Neither the held-back show nor the resumes send any event to the host.
            verifyNoInteractions(callback);
        }
    }

    private static void setInterstitial(Object ad, MoPubInterstitial interstitial) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared on the
        // ad's own class, not on a superclass; otherwise NoSuchFieldException is thrown.
        Field field = ad.getClass().getDeclaredField("mMoPubInterstitial");
        field.setAccessible(true);
        field.set(ad, interstitial);
    }

    @Test
    public void rewardedEventsGoToTheListenerOfTheirKey() throws Exception {
        initialize("{mopub_key: 'key'}");
        MoPubRewardedVideoListener first = mock(MoPubRewardedVideoListener.class);
        MoPubRewardedVideoListener second = mock(MoPubRewardedVideoListener.class);
        // An empty key is refused, so no listener is registered for it.
        assertFalse(MopubNetwork.subscribeRewardedListener("", first));
        assertTrue(MopubNetwork.subscribeRewardedListener("first", first));
        assertTrue(MopubNetwork.subscribeRewardedListener("second", second));
        MopubNetwork.rewardedRouter.onRewardedVideoLoadSuccess("first");
        MopubNetwork.rewardedRouter.onRewardedVideoClosed("second");
        // A completion carries a set of keys; it reaches the listener whose key is in the set.
        MopubNetwork.rewardedRouter.onRewardedVideoCompleted(Collections.singleton("second"), null);
        // An event for a key nobody registered is dropped.
        MopubNetwork.rewardedRouter.onRewardedVideoClicked("unknown");
        verify(first).onRewardedVideoLoadSuccess("first");
        verify(second).onRewardedVideoClosed("second");
        verify(second).onRewardedVideoCompleted(Collections.singleton("second"), null);
        // "first" got exactly one load success and "second" none, so events are routed by key, not
        // broadcast.
        verify(first, times(1)).onRewardedVideoLoadSuccess(any());
        verify(second, never()).onRewardedVideoLoadSuccess(any());
    }

    /**
     * Each listener's events reach the callback: loaded, failed with and without a code, EXPIRED as
     * expiry, shown, clicked, closed, and finished only for rewarded.
     */
    @Test
    public void listenersPassEachEventOn() throws Exception {
        // The same event sequence runs for a plain and a rewarded listener; only the rewarded one
        // may report onAdFinished.
        for (boolean rewarded : new boolean[]{false, true}) {
            UnifiedFullscreenAdCallback callback = fullscreenCallback();
            MopubFullscreenListener listener = new MopubFullscreenListener(callback, rewarded);
            listener.onInterstitialLoaded(null);
            // NO_FILL gives printError with its name and code, then onAdLoadFailed(null). A null
            // code gives only onAdLoadFailed(null). EXPIRED gives onAdExpired instead of a load
            // failure. verifyEvents therefore expects one printError and two load failures.
            listener.onInterstitialFailed(null, MoPubErrorCode.NO_FILL);
            listener.onInterstitialFailed(null, null);
            listener.onInterstitialFailed(null, MoPubErrorCode.EXPIRED);
            listener.onInterstitialShown(null);
            listener.onInterstitialClicked(null);
            listener.onInterstitialDismissed(null);
            verifyEvents(callback, rewarded ? 1 : 0);
        }
        UnifiedFullscreenAdCallback callback = fullscreenCallback();
        MoPubRewardedVideoListener listener = create("mopub.rewarded_video.MopubRewardedListener", callback);
        listener.onRewardedVideoLoadSuccess("key");
        listener.onRewardedVideoLoadFailure("key", MoPubErrorCode.NO_FILL);
        listener.onRewardedVideoLoadFailure("key", null);
        listener.onRewardedVideoLoadFailure("key", MoPubErrorCode.EXPIRED);
        listener.onRewardedVideoStarted("key");
        listener.onRewardedVideoClicked("key");
        listener.onRewardedVideoClosed("key");
        listener.onRewardedVideoCompleted(Collections.singleton("key"), null);
        // A playback error is a show failure, which the extra verify below checks.
        listener.onRewardedVideoPlaybackError("key", MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        verifyEvents(callback, 1);
        verify(callback).onAdShowFailed();
    }

    /**
     * The finished argument is the exact number of onAdFinished calls expected: 1 for rewarded, 0
     * otherwise.
     */
    private static void verifyEvents(UnifiedFullscreenAdCallback callback, int finished) {
        verify(callback).onAdLoaded();
        verify(callback).printError(MoPubErrorCode.NO_FILL.toString(), MoPubErrorCode.NO_FILL.getIntCode());
        verify(callback, times(2)).onAdLoadFailed(isNull());
        verify(callback).onAdExpired();
        verify(callback).onAdShown();
        verify(callback).onAdClicked();
        verify(callback).onAdClosed();
        verify(callback, times(finished)).onAdFinished();
    }
}
