/*
 * Stores and reads strings in the private "config" preferences file. The SharedPreferences handle
 * is cached in a static on the first call to either method. put commits synchronously.
 */
package com.raltara.device;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigPrefs {

    private static String sharedName = "h";
    private static SharedPreferences prefs;

    public static void put(Context context, String key, String text) {
        if (prefs == null)
            prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);

        prefs.edit().putString(key, text).commit();
    }

    public static String get(Context context, String key, String def) {
        if (prefs == null)
            prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return prefs.getString(key, def);
    }
}
