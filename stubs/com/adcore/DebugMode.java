// Stand-in for the ad core SDK's debug switch (outside library, not served by any registry): the "debug" flag of assets/ad_config.json.
package com.adcore;

public final class DebugMode {

    private DebugMode() {
    }

    public static boolean isEnabled() {
        return AdSdk.getSettings().optBoolean("debug", false);
    }
}
