// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads.unified;

import com.appodeal.ads.Native;

public class UnifiedNativeParams {
    private final Native.NativeAdType nativeAdType;

    public UnifiedNativeParams(Native.NativeAdType nativeAdType) {
        this.nativeAdType = nativeAdType;
    }

    public Native.NativeAdType getNativeAdType() {
        return nativeAdType;
    }
}
