// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads;

import com.appodeal.ads.utils.ActivityRule;

/**
 * What a network tells the host about itself before it is built; the optional parts default to
 * nothing.
 */
public abstract class AdNetworkBuilder {

    public abstract String getName();

    public abstract String getAdapterVersion();

    public abstract AdNetwork build();

    public String[] getRequiredClasses() {
        return new String[0];
    }

    public String[] getRequiredPermissions() {
        return new String[0];
    }

    public String[] getRequiredReceiverClassName() {
        return new String[0];
    }

    public ActivityRule[] getAdActivityRules() {
        return new ActivityRule[0];
    }

    public boolean isOptional() {
        return false;
    }
}
