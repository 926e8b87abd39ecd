// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads.unified;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appodeal.ads.utils.app.AppState;

/**
 * One ad of one type: the host loads it, tells it of app states and of its view being shown or
 * hidden, and destroys it.
 */
public abstract class UnifiedAd<AdParams, Callback extends UnifiedAdCallback, NetworkRequestParams> {

    public abstract void load(@NonNull Activity activity,
                              @NonNull AdParams adParams,
                              @NonNull NetworkRequestParams networkRequestParams,
                              @NonNull Callback callback) throws Exception;

    public void onPrepareToShow(@NonNull Activity activity,
                                @NonNull AdParams adParams,
                                @NonNull NetworkRequestParams networkRequestParams) {
    }

    public void onAppStateChanged(@Nullable Activity activity,
                                  @NonNull AppState appState,
                                  @NonNull Callback callback,
                                  boolean adVisible) {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public abstract void onDestroy();
}
