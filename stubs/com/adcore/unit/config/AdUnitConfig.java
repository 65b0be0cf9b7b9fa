// Stand-in for the ad core SDK's unit table (outside library, not served by any registry): the ids listed per ad type under "ad_ids" in assets/ad_config.json.
package com.adcore.unit.config;

import com.adcore.AdSdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class AdUnitConfig {

    private static final AdUnitConfig INSTANCE = new AdUnitConfig();

    private AdUnitConfig() {
    }

    public static AdUnitConfig getInstance() {
        return INSTANCE;
    }

    /** The unit ids listed for an ad type; empty when none are. */
    public List<String> getAdIds(int type) {
        List<String> ids = new ArrayList<>();
        JSONObject all = AdSdk.getSettings().optJSONObject("ad_ids");
        JSONArray array = all == null ? null : all.optJSONArray(String.valueOf(type));
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.optString(i));
            }
        }
        return ids;
    }
}
