// Stand-in for the base library's ResUtils (outside library, not served by any registry): strings, colours and drawables from the application's resources.
package com.android.absbase.utils;

import android.graphics.drawable.Drawable;

import com.android.absbase.AppContextHolder;

public class ResUtils {
  public static String getString(int resId) {
    return AppContextHolder.getContext().getString(resId);
  }

  public static int getColor(int resId) {
    return AppContextHolder.getContext().getResources().getColor(resId);
  }

  public static Drawable getDrawable(int resId) {
    return AppContextHolder.getContext().getResources().getDrawable(resId).mutate();
  }
}
