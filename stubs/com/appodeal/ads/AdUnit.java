// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * One network's placement as the host's server describes it.
 */
public class AdUnit {
    private final JSONObject jsonData;
    private final String mediatorName;

    public AdUnit(@NonNull JSONObject jsonData, @Nullable String mediatorName) {
        this.jsonData = jsonData;
        this.mediatorName = mediatorName;
    }

    @NonNull
    public JSONObject getJsonData() {
        return jsonData;
    }

    @Nullable
    public String getMediatorName() {
        return mediatorName;
    }
}
