// Stand-in for the DU ad network SDK's shared state (outside library, not served by any registry): the page-load flag and load timeout, kept in preferences.
package com.duapps.ad;

import android.content.Context;
import android.content.SharedPreferences;

public final class SdkUtil {

    private static final String PREFS = "du_ad_sdk";
    private static final long DEFAULT_LOAD_TIMEOUT_MS = 10_000L;

    private SdkUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isLoadFinished(Context context) {
        return prefs(context).getBoolean("load_finished", false);
    }

    public static void setLoadFinished(Context context, boolean finished) {
        prefs(context).edit().putBoolean("load_finished", finished).apply();
    }

    public static long getLoadTimeout(Context context) {
        return prefs(context).getLong("load_timeout", DEFAULT_LOAD_TIMEOUT_MS);
    }
}
