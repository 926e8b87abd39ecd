// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads.utils;

import androidx.annotation.NonNull;

/**
 * An activity that a network shows its ads in.
 */
public class ActivityRule {
    private final String activityName;

    private ActivityRule(String activityName) {
        this.activityName = activityName;
    }

    @NonNull
    public String getActivityName() {
        return activityName;
    }

    public static class Builder {
        private final String activityName;

        public Builder(@NonNull String activityName) {
            this.activityName = activityName;
        }

        public ActivityRule build() {
            return new ActivityRule(activityName);
        }
    }
}
