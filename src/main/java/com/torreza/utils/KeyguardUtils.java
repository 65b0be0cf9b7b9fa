/*
 * Decides whether the device is protected by a lock screen. It returns true at once if the
 * keyguard is currently restricting input, otherwise asks LockPatternUtils.isSecure through
 * reflection before M and KeyguardManager.isKeyguardSecure from M on, and falls back to
 * isKeyguardSecure if that answer was false or reflection failed.
 */
package com.torreza.utils;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class KeyguardUtils {
  public static String unavailableMarker = "UNABLE-TO-RETRIEVE";

  @SuppressLint("NewApi")
  public static boolean isDeviceSecured(Context context) {
    boolean isSecured = false;
    KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    if (keyguard.inKeyguardRestrictedInputMode()) {
      return true;
    }
    try {
      Class lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
      Constructor lockPatternUtilsCtr = lockPatternUtilsClass.getDeclaredConstructor(Context.class);
      // Before M the internal lock-settings object is built with the context and queried; any
      // reflection failure is caught and leaves isSecured false for the fallback below.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        Method method = lockPatternUtilsClass.getDeclaredMethod("isSecure");
        Object lockPatternUtils = lockPatternUtilsCtr.newInstance(context);
        isSecured = (Boolean) method.invoke(lockPatternUtils);
      } else {
        isSecured = keyguard.isKeyguardSecure();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (!isSecured) {
      isSecured = keyguard.isKeyguardSecure();
    }
    return isSecured;
  }
}
