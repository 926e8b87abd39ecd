// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads.unified;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The banner space is the screen's width, in dp: a leaderboard where 728 fits, else a phone
 * banner.
 */
public class UnifiedBannerParams {

    public boolean needLeaderBoard(Context context) {
        return getMaxWidth(context) >= 728;
    }

    public int getMaxWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(metrics.widthPixels / metrics.density);
    }

    public int getMaxHeight(Context context) {
        return needLeaderBoard(context) ? 90 : 50;
    }
}
