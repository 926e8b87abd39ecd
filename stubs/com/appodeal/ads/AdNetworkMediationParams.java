// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads;

import androidx.annotation.NonNull;

public class AdNetworkMediationParams {
    private final boolean testMode;
    private final RestrictedData restrictedData;

    public AdNetworkMediationParams(boolean testMode, @NonNull RestrictedData restrictedData) {
        this.testMode = testMode;
        this.restrictedData = restrictedData;
    }

    public boolean isTestMode() {
        return testMode;
    }

    @NonNull
    public RestrictedData getRestrictedData() {
        return restrictedData;
    }
}
