// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads.unified;

import android.view.View;

import androidx.annotation.NonNull;

public interface UnifiedBannerCallback extends UnifiedAdCallback {
    void onAdLoaded(@NonNull View view, int width, int height);
}
