package com.appodeal.ads.adapters;

import android.app.Activity;
import android.os.Looper;

import com.appodeal.ads.AdNetworkMediationParams;
import com.appodeal.ads.AdUnit;
import com.appodeal.ads.RestrictedData;
import com.appodeal.ads.unified.UnifiedFullscreenAdCallback;
import com.appodeal.ads.unified.UnifiedInterstitialCallback;
import com.appodeal.ads.unified.UnifiedRewardedCallback;
import com.appodeal.ads.unified.UnifiedVideoCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.time.Duration;

import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

/**
 * An activity to run the adapters in, and a wait for the SDKs, which answer on their own threads
 * through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdapterTest {

    protected Activity activity;

    @Before
    public void createActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected static AdUnit unit(String json) throws Exception {
        // "mediator" becomes the mediation name that the Fyber test reads back from the ad spot.
        return new AdUnit(new JSONObject(json), "mediator");
    }

    protected static AdNetworkMediationParams params(String userJson) throws Exception {
        return new AdNetworkMediationParams(true, new RestrictedData(new JSONObject(userJson)));
    }

    /**
     * One callback for the interstitial, video and rewarded ads.
     */
    protected static UnifiedFullscreenAdCallback fullscreenCallback() {
        // The mock implements all three fullscreen callback interfaces, so one instance can be
        // cast to whichever one the ad type needs.
        return mock(UnifiedInterstitialCallback.class,
                withSettings().extraInterfaces(UnifiedVideoCallback.class, UnifiedRewardedCallback.class));
    }

    /**
     * Makes one of the adapters' package-private classes, such as a listener, by its only
     * constructor.
     */
    @SuppressWarnings("unchecked")
    protected static <T> T create(String className, Object... args) throws Exception {
        // This takes the first declared constructor, so the class must have exactly one, and args
        // must match its parameters in order and type.
        Constructor<?> constructor = Class.forName("com.appodeal.ads.adapters." + className).getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return (T) constructor.newInstance(args);
    }

    /**
     * Idles the main looper until the mock has heard as many calls, or fails after 60 s.
     */
    protected static void awaitCalls(Object mock, int calls) throws InterruptedException {
        // 600 rounds of a 100 ms sleep make the 60 s limit.
        for (int i = 0; i < 600; i++) {
            // This counts every call on the mock, including printError, so calls is a total and
            // not a count of one method.
            if (mockingDetails(mock).getInvocations().size() >= calls) {
                return;
            }
            // Idling runs what the SDK threads posted to the main looper, and the sleep gives
            // those threads real time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        fail("no answer from the SDK within 60 s");
    }
}
