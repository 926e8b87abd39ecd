// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads.unified;

import android.app.Activity;

import androidx.annotation.NonNull;

public abstract class UnifiedFullscreenAd<AdParams, Callback extends UnifiedFullscreenAdCallback, NetworkRequestParams>
        extends UnifiedAd<AdParams, Callback, NetworkRequestParams> {

    public abstract void show(@NonNull Activity activity, @NonNull Callback callback);
}
