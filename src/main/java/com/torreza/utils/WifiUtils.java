/*
 * Thin static wrappers around WifiManager for turning Wi-Fi on or off and reading its state, plus
 * a helper that opens a Wi-Fi settings screen. Each call fetches WifiManager from the application
 * context. openWifiSettings walks a list of targets and stops at the first that starts.
 */
package com.torreza.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.torreza.AppApplication;

public final class WifiUtils {
  public static boolean setWifiEnabled(Context context, boolean enable) {
    // Looking the service up on the application context ties it to the app rather than to the
    // caller's activity.
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    return wifiManager.setWifiEnabled(enable);
  }

  public static boolean isWifiEnabled(Context context) {
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    return wifiManager.isWifiEnabled();
  }

  public static int getWifiState(Context context) {
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    return wifiManager.getWifiState();
  }

  public static boolean isWifiActive() {
    int state = getWifiState(AppApplication.ActivityTracker.getContext());
    // ENABLING also counts as active, so Wi-Fi that is still turning on reports true; DISABLING
    // does not.
    return (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING);
  }

  public static void openWifiSettings(Context context) {
    if (context == null) {
      return;
    }
    // Tried in order. The first entry that starts wins, and any failure falls through to the next.
    // The second entry is an action; the others are settings screens' class names.
    String[] actions = new String[]{"com.android.settings.Settings$WifiSettingsActivity",
        "android.settings.WIFI_SETTINGS",
        "com.android.settings.Settings"};
    for (String action : actions) {
      try {
        Intent activityIntent = new Intent();
        // Entries starting with "android.settings." are used as actions; the rest are class names
        // in the settings package, opened with ACTION_VIEW.
        if (action.startsWith("android.settings.")) {
          activityIntent.setAction(action);
        } else {
          activityIntent.setComponent(new ComponentName("com.android.settings", action));
          activityIntent.setAction(Intent.ACTION_VIEW);
        }
        // The new-task flag lets a non-Activity context start the screen.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activityIntent);
        // Stops at the first screen that starts; if all three fail, nothing opens.
        break;
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

}
