// Stand-in for the mediation host's API: just what the adapters and the example call.
package com.appodeal.ads.utils;

public class Log {
    public static void log(Throwable throwable) {
        android.util.Log.w("Appodeal", throwable);
    }
}
