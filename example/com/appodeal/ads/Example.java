/*
 * Runs one network adapter from start to end under Robolectric. main passes the network name and
 * the ad unit file to the JUnit class Host through system properties, runs it, and exits with 0 or
 * 1. Host.run builds the network by reflection, then for each of six ad types creates the ad,
 * initializes the network with that type's merged ad unit data, and loads, shows and destroys the
 * ad. One proxy per type serves as every listener and callback. It records method names in events
 * and keeps the request params and native ad that arrive; run reads these after await finds an
 * answer past a mark taken just before each step.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.appodeal.ads.unified.UnifiedAd;
import com.appodeal.ads.unified.UnifiedAdCallback;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.appodeal.ads.unified.UnifiedBannerParams;
import com.appodeal.ads.unified.UnifiedFullscreenAd;
import com.appodeal.ads.unified.UnifiedFullscreenAdCallback;
import com.appodeal.ads.unified.UnifiedInterstitialCallback;
import com.appodeal.ads.unified.UnifiedInterstitialParams;
import com.appodeal.ads.unified.UnifiedMrecCallback;
import com.appodeal.ads.unified.UnifiedMrecParams;
import com.appodeal.ads.unified.UnifiedNativeAd;
import com.appodeal.ads.unified.UnifiedNativeCallback;
import com.appodeal.ads.unified.UnifiedNativeParams;
import com.appodeal.ads.unified.UnifiedRewardedCallback;
import com.appodeal.ads.unified.UnifiedRewardedParams;
import com.appodeal.ads.unified.UnifiedVideoCallback;
import com.appodeal.ads.unified.UnifiedVideoParams;
import com.appodeal.ads.utils.app.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the mediation host's part for one network: builds it from its builder, then for each ad
 * type that it offers initializes it with that type's ad unit, loads an ad, shows it and destroys
 * it, printing every callback. Robolectric is the Android here, so this runs inside its JUnit
 * runner. Arguments: the network's name and its ad unit file.
 */
public class Example {

    /**
     * Longest wait for one answer to initialize, load or show; await turns it into milliseconds,
     * 30 × 1000 = 30000.
     */
    private static final long WAIT_SECONDS = 30;

    /**
     * args[0] is the network name and args[1] the path of its JSON file; with fewer than two
     * arguments this throws ArrayIndexOutOfBoundsException before any test runs.
     */
    public static void main(String[] args) {
        // System properties are how the values reach Host, since JUnitCore builds the test class
        // itself and passes it no arguments.
        System.setProperty("example.network", args[0]);
        System.setProperty("example.input", args[1]);
        // Blocks until Host.run has finished; the failures include exceptions thrown by run, such
        // as a missing ad_unit object or a network class that cannot be found.
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // A step that gets no answer is only printed, not failed, so 0 means only that run threw
        // nothing.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * RobolectricTestRunner supplies the Android classes, the main looper and the Activity that
     * adapters need when no device is present.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        /**
         * Names of every callback heard, in order. The proxy only appends and await scans the part
         * after a mark, so entries are never removed and marks stay valid across types.
         */
        private final List<String> events = new ArrayList<>();
        /**
         * Set by the proxy from onInitializationFinished and passed to load and onPrepareToShow;
         * it is cleared for each type so a value left from the previous type cannot pass the check
         * after initialize.
         */
        private Object requestParams;
        /**
         * Set by the proxy when a callback's first argument is a native ad, so run can report its
         * impression and destroy it.
         */
        private UnifiedNativeAd nativeAd;

        @Test
        public void run() throws Exception {
            // Running with -Dlog=true sends Robolectric's Android log output to stderr.
            if (Boolean.getBoolean("log")) {
                ShadowLog.stream = System.err;
            }
            String name = System.getProperty("example.network");
            // Reads the whole JSON file. ad_unit is required; logging, test_mode, user, mediator,
            // native_ad_type and the per-type objects are optional.
            JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("example.input")))));
            // The host loads each network's plug-in by its name.
            AdNetworkBuilder builder = (AdNetworkBuilder) Class.forName("com.appodeal.ads.adapters." + name + "."
                    + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Network$builder").getDeclaredConstructor().newInstance();
            AdNetwork network = builder.build();
            // Set before any initialize call, because MopubNetwork, for one, applies its log level
            // only when its SDK starts.
            network.setLogging(input.optBoolean("logging"));
            System.out.println(builder.getName() + " adapter " + builder.getAdapterVersion() + ", SDK " + network.getVersion());
            // setup drives the activity through create, start and resume, so adapters get a
            // resumed Activity.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // A missing user object becomes an empty one, so RestrictedData always gets a
            // JSONObject.
            AdNetworkMediationParams mediationParams = new AdNetworkMediationParams(input.optBoolean("test_mode"),
                    new RestrictedData(input.has("user") ? input.getJSONObject("user") : new JSONObject()));

            // The order is fixed, and one network and one activity are reused for all types, so
            // state that a network keeps from one type's initialize carries into the next type.
            for (String type : Arrays.asList("banner", "mrec", "interstitial", "video", "rewarded", "native")) {
                UnifiedAd ad = create(network, type);
                // A null from create means the network does not offer this type.
                if (ad == null) {
                    System.out.println("[" + type + "] not offered by " + builder.getName());
                    continue;
                }
                Object callback = callback(type);
                // Copied through toString so that the per-type overrides below never change the
                // shared ad_unit object. For example, ad_unit {"mopub_key":"a"} with banner
                // {"mopub_key":"b"} gives the banner "b" and the later types "a" again.
                JSONObject unitData = new JSONObject(input.getJSONObject("ad_unit").toString());
                JSONObject typeData = input.optJSONObject(type);
                if (typeData != null) {
                    for (Iterator<String> keys = typeData.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        unitData.put(key, typeData.get(key));
                    }
                }
                requestParams = null;
                nativeAd = null;
                // Events before this index belong to earlier steps; await looks only past it.
                int mark = events.size();
                try {
                    // The same proxy is cast to each interface it implements, so one object
                    // answers initialize, load and show.
                    network.initialize(activity, new AdUnit(unitData, input.optString("mediator", null)), mediationParams,
                            (NetworkInitializationListener) callback);
                } catch (Exception e) {
                    System.out.println("[" + type + "] initialize failed: " + e);
                    continue;
                }
                // Skips the type when initialize had no answer within the wait, or when it
                // answered with a failure and so left requestParams null.
                if (!await(type, "initialize", mark, "onInitializationFinished", "onInitializationFailed") || requestParams == null) {
                    continue;
                }
                AdType adType = fullscreenType(type);
                // Only fullscreen types are checked. For banner, mrec and native, adType is null
                // and load always goes ahead.
                LoadingError unavailable = adType != null ? network.verifyLoadAvailability(adType) : null;
                if (unavailable != null) {
                    System.out.println("[" + type + "] load not available: " + unavailable);
                    continue;
                }
                // native_ad_type reaches only the native params; an unknown name throws
                // IllegalArgumentException from valueOf and ends the whole run.
                Object adParams = params(type, input);
                mark = events.size();
                ad.load(activity, adParams, requestParams, (UnifiedAdCallback) callback);
                // The result is not checked, so show and destroy also run after a failed or
                // timed-out load.
                await(type, "load", mark, "onAdLoaded", "onAdLoadFailed", "onAdExpired");
                mark = events.size();
                if (ad instanceof UnifiedFullscreenAd) {
                    // The showing flag for this type is on only while show is being awaited.
                    network.setShowing(adType, true);
                    ((UnifiedFullscreenAd) ad).show(activity, (UnifiedFullscreenAdCallback) callback);
                    await(type, "show", mark, "onAdShown", "onAdShowFailed", "onAdClosed");
                    network.setShowing(adType, false);
                } else {
                    // Banner, mrec and native have no show callback to wait for. They only get the
                    // prepare and show calls, and a loaded native ad gets an impression on a new
                    // View that is not attached to any window.
                    ad.onPrepareToShow(activity, adParams, requestParams);
                    ad.onShow();
                    if (nativeAd != null) {
                        nativeAd.onAdImpression(new View(activity));
                    }
                }
                // Every ad then gets the resume, hide and destroy calls, whether or not it loaded.
                ad.onAppStateChanged(activity, AppState.Resumed, (UnifiedAdCallback) callback, false);
                ad.onHide();
                ad.onDestroy();
                // The native ad is destroyed separately from the UnifiedAd that loaded it.
                if (nativeAd != null) {
                    nativeAd.onDestroy();
                }
                System.out.println("[" + type + "] destroyed");
            }
        }

        /**
         * Any string other than the five named cases falls to createNativeAd.
         */
        private UnifiedAd create(AdNetwork network, String type) {
            switch (type) {
                case "banner":
                    return network.createBanner();
                case "mrec":
                    return network.createMrec();
                case "interstitial":
                    return network.createInterstitial();
                case "video":
                    return network.createVideo();
                case "rewarded":
                    return network.createRewarded();
                default:
                    return network.createNativeAd();
            }
        }

        private AdType fullscreenType(String type) {
            switch (type) {
                case "interstitial":
                    return AdType.Interstitial;
                case "video":
                    return AdType.Video;
                case "rewarded":
                    return AdType.Rewarded;
                default:
                    return null;
            }
        }

        /**
         * Fresh params for each type; for native, native_ad_type defaults to NoVideo.
         */
        private Object params(String type, JSONObject input) {
            switch (type) {
                case "banner":
                    return new UnifiedBannerParams();
                case "mrec":
                    return new UnifiedMrecParams();
                case "interstitial":
                    return new UnifiedInterstitialParams();
                case "video":
                    return new UnifiedVideoParams();
                case "rewarded":
                    return new UnifiedRewardedParams();
                default:
                    return new UnifiedNativeParams(Native.NativeAdType.valueOf(input.optString("native_ad_type", "NoVideo")));
            }
        }

        /**
         * One object that hears every callback of one ad type, prints it with its arguments and
         * notes it for await.
         */
        private Object callback(String type) {
            // One proxy implements the initialization listener and all six callback interfaces, so
            // any method of any of them lands in this handler.
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{NetworkInitializationListener.class,
                    UnifiedBannerCallback.class, UnifiedMrecCallback.class, UnifiedInterstitialCallback.class,
                    UnifiedVideoCallback.class, UnifiedRewardedCallback.class, UnifiedNativeCallback.class}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    // equals compares identity. hashCode and toString run on the enclosing Host,
                    // so printing the proxy prints Host.
                    return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
                }
                System.out.println("[" + type + "] " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
                // Keeps the first argument of onInitializationFinished as the request params for
                // this type's load and show.
                if (method.getName().equals("onInitializationFinished")) {
                    requestParams = args[0];
                }
                // args is null for methods without parameters, hence the check before args[0].
                if (args != null && args[0] instanceof UnifiedNativeAd) {
                    nativeAd = (UnifiedNativeAd) args[0];
                }
                // The list is guarded by the events lock both here and in await, as callbacks can
                // arrive on threads other than the one running run.
                synchronized (events) {
                    events.add(method.getName());
                }
                // Null suits void methods; a callback method with a primitive return type would
                // throw NullPointerException here.
                return null;
            });
        }

        /**
         * Idles the main looper, where the SDKs post their answers, until one of the answers comes
         * after mark, or the wait is over.
         */
        private boolean await(String type, String step, int mark, String... answers) throws InterruptedException {
            // The deadline is wall-clock time, 30 × 1000 = 30000 ms from now.
            long end = System.currentTimeMillis() + WAIT_SECONDS * 1000;
            while (System.currentTimeMillis() < end) {
                // Runs the main looper tasks due within the next 100 ms of looper time; answers
                // posted to the main thread are delivered here.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                synchronized (events) {
                    // Only events after mark count, so an answer from an earlier step or type
                    // cannot end this wait.
                    for (String event : events.subList(mark, events.size())) {
                        if (Arrays.asList(answers).contains(event)) {
                            return true;
                        }
                    }
                }
                // The real sleep gives background SDK threads time to post their answers before
                // the next idle.
                Thread.sleep(100);
            }
            System.out.println("[" + type + "] no answer to " + step + " within " + WAIT_SECONDS + " s");
            return false;
        }
    }
}
