// Stand-in for the DU ad network SDK's entry point (outside library, not served by any registry): remembers the app key and unit ids it was started with.
package com.duapps.ad.base;

import android.content.Context;

public final class DuAdNetwork {

    private static String appKey;
    private static String unitsJson;

    private DuAdNetwork() {
    }

    public static void init(Context context, String key, String json) {
        appKey = key;
        unitsJson = json;
    }

    public static boolean isInitialized() {
        return appKey != null && !appKey.isEmpty() && unitsJson != null;
    }
}
