// Stand-in for the base library's StatusBarUtils (outside library, not served by any registry): colours an activity's status bar.
package com.android.absbase.utils;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarUtils {
  public static void setColor(Activity activity, int color) {
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    activity.getWindow().setStatusBarColor(color);
  }
}
