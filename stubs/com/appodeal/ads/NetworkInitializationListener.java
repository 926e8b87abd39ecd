// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface NetworkInitializationListener<NetworkRequestParams> {

    void onInitializationFinished(@NonNull NetworkRequestParams params) throws Exception;

    void onInitializationFailed(@Nullable LoadingError error);
}
