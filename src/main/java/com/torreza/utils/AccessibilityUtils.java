/*
 * Checks whether the app's notification access is on: from JELLY_BEAN_MR2 it looks for the package
 * name in the enabled notification listener setting, and on older levels it checks that the app's
 * accessibility service is listed as enabled. A positive result is then dropped unless the feature
 * is unlocked, the paywall is off, or the user is premium.
 */
package com.torreza.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.torreza.AppApplication;
import com.torreza.AppPrefs;
import com.torreza.billing.BillingManager;
import com.torreza.notification.NotifyAccessibilityService;

public class AccessibilityUtils {
  public static boolean isAccessibilityServiceEnabled(Context context) {
    // The package name is the fallback match string if the service class name cannot be read.
    String service = context.getPackageName();
    try {
      service = NotifyAccessibilityService.class.getName();
    } catch (Throwable ignored) {

    }
    int accessibilityEnabled = 0;
    try {
      // A missing setting leaves the flag at 0, which reports the service as disabled.
      accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
    }
    TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
    if (accessibilityEnabled == 1) {
      String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
      if (settingValue != null) {
        colonSplitter.setString(settingValue);
        // Entries are colon-separated component names; an entry only has to contain the service
        // class name to count as a match.
        while (colonSplitter.hasNext()) {
          String accessibilityService = colonSplitter.next();
          if (accessibilityService.contains(service)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public static boolean isNotificationListenerEnabled() {
    boolean result;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      // Plain substring test on the raw listener list, so any entry containing the package name
      // passes.
      String enabledListeners = Settings.Secure.getString(AppApplication.ActivityTracker.getContext().getContentResolver(), "enabled_notification_listeners");
      result = ((enabledListeners != null)
          && enabledListeners.contains(AppApplication.getAppContext().getPackageName()));
    } else {
      result = isAccessibilityServiceEnabled(AppApplication.getAppContext());
    }
    if (result && !canUseNotifyFeature()) {
      result = false;
    }
    return result;
  }

  private static boolean canUseNotifyFeature() {
    // Checked in order: an unlocked feature gate, then a disabled paywall, then premium status;
    // the first true one allows the feature.
    if (AppPrefs.FeatureGate.isUnlocked()) {
      return true;
    }
    if (!BillingManager.Companion.isPaywallEnabled()) {
      return true;
    }
    return BillingManager.Companion.isPremium();
  }
}
