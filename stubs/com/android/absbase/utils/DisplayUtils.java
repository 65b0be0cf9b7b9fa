// Stand-in for the base library's DisplayUtils (outside library, not served by any registry): screen size and dp/sp to pixel maths.
package com.android.absbase.utils;

import android.content.Context;

import com.android.absbase.AppContextHolder;

public class DisplayUtils {
  public static float getScreenWidth() {
    return AppContextHolder.getContext().getResources().getDisplayMetrics().widthPixels;
  }

  public static float dpToPx(Context context, float dp) {
    return DensityUtils.dpToPx(context, dp);
  }

  public static float spToPx(Context context, float sp) {
    return DensityUtils.spToPx(context, sp);
  }

  public static float dp2px(float dp) {
    return DensityUtils.dpToPx(dp);
  }

  public static int dip2px(Context context, float dp) {
    return DensityUtils.dp2px(context, dp);
  }
}
