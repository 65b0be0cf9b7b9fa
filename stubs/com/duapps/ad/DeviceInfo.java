// Stand-in for the DU ad network SDK's device info (outside library, not served by any registry): no advertising id is read here, so the zeroed id of an opted-out device stands in.
package com.duapps.ad;

import android.content.Context;

public final class DeviceInfo {

    public static boolean debugMode = false;

    private static DeviceInfo instance;

    /** Marks an ad page that asks for the advertising id. */
    public final String[] advertisingIdKeywords = {"[ADVERTISING_ID]"};

    public final String advertisingId = "00000000-0000-0000-0000-000000000000";

    private DeviceInfo() {
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }
}
