/*
 * Closes the notification shade by calling the status bar service method through reflection, named
 * collapsePanels from JELLY_BEAN_MR1 on and collapse before; reflection errors are thrown to the
 * caller.
 */
package com.torreza.utils;

import android.content.Context;
import android.os.Build;

import com.torreza.AppApplication;

public class StatusBarUtils {
  public static void collapseStatusBar() throws Exception {
    Context context = AppApplication.ActivityTracker.getContext();
    String methodName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
        ? "collapsePanels" : "collapse";
    Object statusBarManager = context.getSystemService("statusbar");
    // A missing service makes the call do nothing.
    if (statusBarManager != null) {
      statusBarManager.getClass().getMethod(methodName).invoke(statusBarManager);
    }
  }

}
