// Stand-in for the base library's ResourceUtils (outside library, not served by any registry): colours from the application's resources.
package com.android.absbase.utils;

public class ResourceUtils {
  public static int getColor(int resId) {
    return ResUtils.getColor(resId);
  }
}
