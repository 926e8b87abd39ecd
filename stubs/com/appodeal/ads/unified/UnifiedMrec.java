// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads.unified;

public abstract class UnifiedMrec<NetworkRequestParams>
        extends UnifiedAd<UnifiedMrecParams, UnifiedMrecCallback, NetworkRequestParams> {
}
