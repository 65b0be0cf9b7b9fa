// Stand-in for the base library's ScreenUtils (outside library, not served by any registry): screen width and dp to pixel maths.
package com.android.absbase.utils;

import android.content.Context;

import com.android.absbase.AppContextHolder;

public class ScreenUtils {
  public static int getScreenWidth() {
    return AppContextHolder.getContext().getResources().getDisplayMetrics().widthPixels;
  }

  public static int dpToPx(float dp) {
    return DensityUtils.dp2px(dp);
  }

  public static float dpToPxFloat(Context context, float dp) {
    return DensityUtils.dpToPx(context, dp);
  }
}
