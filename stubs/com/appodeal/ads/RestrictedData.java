// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The user's data as the host may pass it on: in GDPR scope without consent, none of it.
 */
public class RestrictedData {
    private final JSONObject user;

    public RestrictedData(@NonNull JSONObject user) {
        this.user = user;
    }

    public boolean isUserInGdprScope() {
        return user.optBoolean("gdpr");
    }

    public boolean isUserHasConsent() {
        return user.optBoolean("consent");
    }

    public boolean canSendLocation() {
        return canSendUserData();
    }

    @Nullable
    public Location getLocation() {
        JSONObject json = canSendLocation() ? user.optJSONObject("location") : null;
        if (json == null) {
            return null;
        }
        Location location = new Location("host");
        location.setLatitude(json.optDouble("lat"));
        location.setLongitude(json.optDouble("lon"));
        return location;
    }

    @Nullable
    public Integer getAge() {
        return canSendUserData() && user.has("age") ? user.optInt("age") : null;
    }

    @Nullable
    public UserSettings.Gender getGender() {
        String gender = canSendUserData() ? user.optString("gender") : "";
        return gender.isEmpty() ? null : UserSettings.Gender.valueOf(gender.toUpperCase(Locale.ROOT));
    }

    @Nullable
    public String getZip() {
        String zip = canSendUserData() ? user.optString("zip") : "";
        return zip.isEmpty() ? null : zip;
    }

    private boolean canSendUserData() {
        return !isUserInGdprScope() || isUserHasConsent();
    }
}
