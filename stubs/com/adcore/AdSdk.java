// Stand-in for the ad core SDK (outside library, not served by any registry): reads the app keys and unit ids from the app's assets/ad_config.json.
package com.adcore;

import android.content.Context;
import android.util.Log;

import com.android.absbase.AppContextHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AdSdk {

    private static final String SETTINGS_FILE = "ad_config.json";

    private static final ConfigManager configManager = new ConfigManager();

    private static JSONObject settings;

    private AdSdk() {
    }

    public static ConfigManager getConfigManager() {
        return configManager;
    }

    /** The shipped settings, read once; empty while the file cannot be read. */
    public static synchronized JSONObject getSettings() {
        if (settings != null) {
            return settings;
        }
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return new JSONObject();
        }
        try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            settings = new JSONObject(out.toString("UTF-8"));
            return settings;
        } catch (IOException | JSONException e) {
            Log.w("AdSdk", "cannot read " + SETTINGS_FILE, e);
            return new JSONObject();
        }
    }

    public static final class ConfigManager {
        public Config getConfig() {
            return new Config(getSettings());
        }
    }

    public static final class Config {
        private final JSONObject json;

        Config(JSONObject json) {
            this.json = json;
        }

        public String getDuAppKey() {
            return json.optString("du_app_key", null);
        }

        public String getIronSourceAppKey() {
            return json.optString("ironsource_app_key", null);
        }
    }
}
