/*
 * Static helper that reads and writes ints and longs in the private "config" SharedPreferences
 * file. Each call opens the file from the given context on first use and caches it, so later calls
 * ignore the context they pass; writes use commit, which blocks until the value is stored.
 */
package com.torreza.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Config Pref Helper
 */

public class ConfigPrefs {
  private static String TAG = "O";
  /**
   * Shared across all four methods; set by whichever one runs first.
   */
  private static SharedPreferences prefs;

  public static void putLong(Context context, String key, long value) {
    if (prefs == null) {
      prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }
    prefs.edit().putLong(key, value).commit();
  }

  public static void putInt(Context context, String key, int value) {
    if (prefs == null) {
      prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }
    prefs.edit().putInt(key, value).commit();
  }

  public static int getInt(Context context, String key, int deft) {
    if (prefs == null) {
      prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }
    return prefs.getInt(key, deft);
  }

  public static long getLong(Context context, String key, long deft) {
    if (prefs == null) {
      prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }
    return prefs.getLong(key, deft);
  }
}
