/*
 * Robolectric tests of FyberNetwork. Initialization builds the ad spot and a request carrying user
 * targeting and GDPR consent, and banners are sized to the screen. Fullscreen ads are loaded and
 * shown against the SDK itself, and error codes and listener events are mapped onto the Appodeal
 * callbacks. Initialization is checked right after the call without waiting, while SDK answers to
 * requests are awaited through the main looper.
 */
package com.appodeal.ads.adapters.fyber;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.LoadingError;
import com.appodeal.ads.NetworkInitializationListener;
import com.appodeal.ads.adapters.AdapterTest;
import com.appodeal.ads.adapters.fyber.banner.FyberBanner;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.appodeal.ads.unified.UnifiedBannerParams;
import com.appodeal.ads.unified.UnifiedFullscreenAd;
import com.appodeal.ads.unified.UnifiedFullscreenAdCallback;
import com.appodeal.ads.unified.UnifiedInterstitialParams;
import com.appodeal.ads.unified.UnifiedRewardedParams;
import com.appodeal.ads.unified.UnifiedVideoParams;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveUserConfig;
import com.fyber.inneractive.sdk.external.VideoContentListener;

import org.json.JSONException;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

public class FyberNetworkTest extends AdapterTest {

    private final FyberNetwork network = (FyberNetwork) new FyberNetwork.builder().build();

    @SuppressWarnings("unchecked")
    private FyberNetwork.FyberRequestParams initialize(String userJson) throws Exception {
        NetworkInitializationListener<FyberNetwork.FyberRequestParams> listener = mock(NetworkInitializationListener.class);
        network.initialize(activity, unit("{app_id: '100000', spot_id: '200000'}"), params(userJson), listener);
        ArgumentCaptor<FyberNetwork.FyberRequestParams> requestParams = ArgumentCaptor.forClass(FyberNetwork.FyberRequestParams.class);
        verify(listener).onInitializationFinished(requestParams.capture());
        return requestParams.getValue();
    }

    @Test
    public void initializeCreatesTheSpotWithMediationAndTheRequestWithTargeting() throws Exception {
        FyberNetwork.FyberRequestParams requestParams = initialize("{age: 30, zip: '10001', gender: 'female'}");
        // The mediation name is the second argument AdapterTest.unit gives the AdUnit, and the
        // mediation version is the Appodeal SDK version.
        assertEquals("mediator", requestParams.getAdSpot().getMediationNameString());
        assertEquals(Appodeal.getVersion(), requestParams.getAdSpot().getMediationVersion());
        // The request targets the spot_id from the ad unit.
        assertEquals("200000", requestParams.getFyberRequest().getSpotId());
        InneractiveUserConfig user = requestParams.getFyberRequest().getUserParams();
        assertEquals(30, user.getAge());
        assertEquals("10001", user.getZipCode());
        assertEquals(InneractiveUserConfig.Gender.FEMALE, user.getGender());
        assertEquals(InneractiveUserConfig.Gender.MALE, initialize("{gender: 'male'}").getFyberRequest().getUserParams().getGender());
        // An unrecognised gender leaves the gender null, and with no zip given the zip code is
        // null too.
        user = initialize("{gender: 'other'}").getFyberRequest().getUserParams();
        assertNull(user.getGender());
        assertNull(user.getZipCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void initializeFailsWithoutAnAppIdOrASpotId() throws Exception {
        NetworkInitializationListener<FyberNetwork.FyberRequestParams> listener = mock(NetworkInitializationListener.class);
        // A missing app_id throws a JSONException out of initialize. The three calls below, with
        // an empty spot_id, no spot_id and an empty app_id, each report IncorrectAdunit instead.
        assertThrows(JSONException.class, () -> network.initialize(activity, unit("{spot_id: '2'}"), params("{}"), listener));
        network.initialize(activity, unit("{app_id: '1', spot_id: ''}"), params("{}"), listener);
        network.initialize(activity, unit("{app_id: '1'}"), params("{}"), listener);
        network.initialize(activity, unit("{app_id: '', spot_id: '2'}"), params("{}"), listener);
        verify(listener, times(3)).onInitializationFailed(LoadingError.IncorrectAdunit);
        verify(listener, never()).onInitializationFinished(any());
    }

    @Test
    public void consentIsSetInGdprScopeAndClearedOutsideIt() throws Exception {
        // In GDPR scope the consent flag is set to match the user's answer.
        initialize("{gdpr: true, consent: false}");
        assertEquals(Boolean.FALSE, InneractiveAdManager.getGdprConsent());
        initialize("{gdpr: true, consent: true}");
        assertEquals(Boolean.TRUE, InneractiveAdManager.getGdprConsent());
        SharedPreferences preferences = activity.getSharedPreferences("IAConfigurationPreferences", Context.MODE_PRIVATE);
        // A flag is written directly under the key the next initialize is expected to remove, so
        // the removal can be seen.
        preferences.edit().putBoolean("IAGDPRBool", true).commit();
        // Outside GDPR scope the stored flag is removed and the consent reads back as null.
        initialize("{gdpr: false}");
        assertFalse(preferences.contains("IAGDPRBool"));
        assertNull(InneractiveAdManager.getGdprConsent());
    }

    private FyberBanner loadBanner(UnifiedBannerCallback callback) throws Exception {
        // Loads a banner with fresh request params from an empty user and returns it, so tests can
        // read its size or build a listener on it.
        FyberBanner banner = (FyberBanner) network.createBanner();
        banner.load(activity, new UnifiedBannerParams(), initialize("{}"), callback);
        return banner;
    }

    private static ViewGroup.LayoutParams size(FyberBanner banner) throws Exception {
        // The wrapper view is private, so its layout params are read by reflection.
        Field wrapper = FyberBanner.class.getDeclaredField("bannerWrapperView");
        wrapper.setAccessible(true);
        return ((ViewGroup) wrapper.get(banner)).getLayoutParams();
    }

    @Test
    public void bannerRequestReachesTheSdkAndItsFailureIsMapped() throws Exception {
        UnifiedBannerCallback callback = mock(UnifiedBannerCallback.class);
        ViewGroup.LayoutParams size = size(loadBanner(callback));
        // On the default test screen the banner is 320 by 50.
        assertEquals(320, size.width);
        assertEquals(50, size.height);
        // Two invocations: the error print with a null code and the load failure.
        awaitCalls(callback, 2);
        verify(callback).printError(any(), isNull());
        verify(callback).onAdLoadFailed(any());
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp-xhdpi")
    public void bannerIsALeaderboardWhereOneFitsAndFailsOnSuccessWithoutAReadySpot() throws Exception {
        UnifiedBannerCallback callback = mock(UnifiedBannerCallback.class);
        FyberBanner banner = loadBanner(callback);
        ViewGroup.LayoutParams size = size(banner);
        assertEquals(1456, size.width);
        assertEquals(180, size.height);
        // The listener is built by reflection with the callback, the banner and a height of 90.
        InneractiveAdSpot.RequestListener listener = create("fyber.banner.FyberBannerListener", callback, banner, 90);
        // A successful request on a banner without a ready spot is reported as NoFill, and no load
        // is announced.
        listener.onInneractiveSuccessfulAdRequest(null);
        verify(callback).onAdLoadFailed(LoadingError.NoFill);
        verify(callback, never()).onAdLoaded(any(), any(Integer.class), any(Integer.class));
    }

    /**
     * The fullscreen jobs: the request reaches the SDK, show fails before a spot is ready, and a
     * destroyed ad fails to show.
     */
    private void fullscreenJob(UnifiedFullscreenAd ad, Object adParams) throws Exception {
        UnifiedFullscreenAdCallback callback = fullscreenCallback();
        ad.load(activity, adParams, initialize("{}"), callback);
        // Show runs before the SDK has answered the request, so it fails at once.
        ad.show(activity, callback);
        verify(callback).onAdShowFailed();
        // Counts are cumulative, so three includes the show failure already seen.
        awaitCalls(callback, 3);
        verify(callback).onAdLoadFailed(any());
        ad.onDestroy();
        ad.show(activity, callback);
        // Two show failures in all: one before the load ended and one after the destroy.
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
    public void errorCodesMapToLoadingErrors() {
        // An unknown app id and a disabled spot are ad unit problems, both timeouts become
        // TimeoutError, and a server internal error is reported as NoFill.
        assertEquals(LoadingError.IncorrectAdunit, FyberNetwork.mapError(InneractiveErrorCode.UNKNOWN_APP_ID));
        assertEquals(LoadingError.IncorrectAdunit, FyberNetwork.mapError(InneractiveErrorCode.SPOT_DISABLED));
        assertEquals(LoadingError.ConnectionError, FyberNetwork.mapError(InneractiveErrorCode.CONNECTION_ERROR));
        assertEquals(LoadingError.TimeoutError, FyberNetwork.mapError(InneractiveErrorCode.CONNECTION_TIMEOUT));
        assertEquals(LoadingError.TimeoutError, FyberNetwork.mapError(InneractiveErrorCode.LOAD_TIMEOUT));
        assertEquals(LoadingError.NoFill, FyberNetwork.mapError(InneractiveErrorCode.SERVER_INTERNAL_ERROR));
    }

    @Test
    public void listenersPassEachEventOnAndOnlyVideoAndRewardedFinish() throws Exception {
        // Each fullscreen listener takes the request events and the fullscreen events, and video
        // and rewarded also take the video content events; every event is sent with null
        // arguments.
        for (String name : new String[]{"interstitial.FyberInterstitialListener", "video.FyberVideoListener", "rewarded_video.FyberRewardedListener"}) {
            UnifiedFullscreenAdCallback callback = fullscreenCallback();
            Object listener = create("fyber." + name, callback);
            ((InneractiveAdSpot.RequestListener) listener).onInneractiveSuccessfulAdRequest(null);
            ((InneractiveAdSpot.RequestListener) listener).onInneractiveFailedAdRequest(null, InneractiveErrorCode.CONNECTION_ERROR);
            InneractiveFullscreenAdEventsListener events = (InneractiveFullscreenAdEventsListener) listener;
            events.onAdImpression(null);
            events.onAdClicked(null);
            events.onAdEnteredErrorState(null, null);
            events.onAdDismissed(null);
            if (!name.contains("Interstitial")) {
                ((VideoContentListener) listener).onCompleted();
                verify(callback).onAdFinished();
            }
            verify(callback).onAdLoaded();
            // A failed request prints the error code's name with no numeric code before the mapped
            // load failure.
            verify(callback).printError(InneractiveErrorCode.CONNECTION_ERROR.toString(), null);
            verify(callback).onAdLoadFailed(LoadingError.ConnectionError);
            verify(callback).onAdShown();
            verify(callback).onAdClicked();
            // Entering the error state prints a fixed "Display error" message and reports a show
            // failure.
            verify(callback).printError("Display error", null);
            verify(callback).onAdShowFailed();
            verify(callback).onAdClosed();
        }
        UnifiedBannerCallback callback = mock(UnifiedBannerCallback.class);
        // The banner listener is built on a new, unloaded FyberBanner with a height of 50.
        InneractiveAdViewEventsListener listener = create("fyber.banner.FyberBannerListener", callback, new FyberBanner(), 50);
        listener.onAdClicked(null);
        listener.onAdEnteredErrorState(null, null);
        ((InneractiveAdSpot.RequestListener) listener).onInneractiveFailedAdRequest(null, InneractiveErrorCode.LOAD_TIMEOUT);
        verify(callback).onAdClicked();
        // For banners the error state is a show failure, and a request timeout is a load failure
        // mapped to TimeoutError.
        verify(callback).onAdShowFailed();
        verify(callback).onAdLoadFailed(LoadingError.TimeoutError);
    }
}
