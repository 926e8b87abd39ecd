// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads.unified;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appodeal.ads.utils.Log;

import java.util.HashSet;
import java.util.Set;

public class UnifiedAdUtils {

    private static final Set<String> adActivities = new HashSet<>();

    public static void addAdActivity(@NonNull String activityName) {
        adActivities.add(activityName);
    }

    /**
     * True for an activity that a loaded network named among its ad activities.
     */
    public static boolean isAdActivity(@NonNull Activity activity) {
        return adActivities.contains(activity.getClass().getName());
    }

    public static float getScreenDensity(@NonNull Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The ad-choices mark beside a native ad: a plain grey square here.
     */
    @NonNull
    public static ImageView getDAAImage(@NonNull Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(new ColorDrawable(Color.GRAY));
        return imageView;
    }

    /**
     * Opens the url in a browser, then runs onOpened if it is given.
     */
    public static void openBrowser(@NonNull Context context, @Nullable String url, @Nullable Runnable onOpened) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            if (onOpened != null) {
                onOpened.run();
            }
        } catch (ActivityNotFoundException e) {
            Log.log(e);
        }
    }
}
