// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads.unified;

import androidx.annotation.NonNull;

public interface UnifiedNativeCallback extends UnifiedAdCallback {
    void onAdLoaded(@NonNull UnifiedNativeAd nativeAd);
}
