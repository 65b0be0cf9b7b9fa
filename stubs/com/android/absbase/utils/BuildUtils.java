// Stand-in for the base library's BuildUtils (outside library, not served by any registry): whether the running app is a debuggable build.
package com.android.absbase.utils;

import android.content.pm.ApplicationInfo;

import com.android.absbase.AppContextHolder;

public class BuildUtils {
  public static boolean isDebug() {
    return (AppContextHolder.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }
}
