// Stand-in for the base library's DensityUtils (outside library, not served by any registry): dp/sp to pixel maths with the display metrics.
package com.android.absbase.utils;

import android.content.Context;
import android.util.TypedValue;

import com.android.absbase.AppContextHolder;

public class DensityUtils {
  public static float dpToPx(float dp) {
    return dpToPx(AppContextHolder.getContext(), dp);
  }

  public static float dpToPx(Context context, float dp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  public static float spToPx(float sp) {
    return spToPx(AppContextHolder.getContext(), sp);
  }

  public static float spToPx(Context context, float sp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
  }

  public static int dp2px(float dp) {
    return dp2px(AppContextHolder.getContext(), dp);
  }

  public static int dp2px(Context context, float dp) {
    return Math.round(dpToPx(context, dp));
  }
}
