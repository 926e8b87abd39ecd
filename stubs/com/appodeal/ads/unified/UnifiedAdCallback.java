// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads.unified;

import androidx.annotation.Nullable;

import com.appodeal.ads.LoadingError;

/**
 * What an ad object tells the host about one ad; each ad type adds its own onAdLoaded.
 */
public interface UnifiedAdCallback {
    void onAdLoadFailed(@Nullable LoadingError error);

    void onAdShowFailed();

    void onAdClicked();

    void onAdExpired();

    void printError(@Nullable String message, @Nullable Object code);
}
