// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads;

public enum AdType {
    Interstitial, Video, Rewarded
}
