// Stand-in for the base library's PrefsStore (outside library, not served by any registry): the app's shared key-value store over SharedPreferences.
package com.android.absbase.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.absbase.AppContextHolder;

public class PrefsStore {
  private static PrefsStore instance;
  private final Context context;
  private final SharedPreferences prefs;

  private PrefsStore(Context context) {
    this.context = context;
    prefs = context.getSharedPreferences("absbase_prefs", Context.MODE_PRIVATE);
  }

  public static synchronized PrefsStore getInstance() {
    // A new application (a new process, or a new test) gets its own store.
    if (instance == null || instance.context != AppContextHolder.getContext()) {
      instance = new PrefsStore(AppContextHolder.getContext());
    }
    return instance;
  }

  public int getInt(String key, int def) {
    return prefs.getInt(key, def);
  }

  public boolean getBoolean(String key, boolean def) {
    return prefs.getBoolean(key, def);
  }

  public String getString(String key, String def) {
    return prefs.getString(key, def);
  }

  public void putInt(String key, int value) {
    prefs.edit().putInt(key, value).apply();
  }

  public void putBoolean(String key, boolean value) {
    prefs.edit().putBoolean(key, value).apply();
  }

  public void putString(String key, String value) {
    prefs.edit().putString(key, value).apply();
  }
}
