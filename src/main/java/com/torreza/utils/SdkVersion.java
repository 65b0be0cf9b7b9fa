/*
 * Static flags computed once from Build.VERSION.SDK_INT when the class loads, so callers can test
 * platform levels without repeating comparisons. Each atLeast flag is true on the named release
 * and newer; the three isPre and isBefore flags are true strictly below the named release.
 */
package com.torreza.utils;

import android.os.Build;

/**
 * SDK_INT
 */

public class SdkVersion {
  public static final int SDK_INT = Build.VERSION.SDK_INT;
  private static final String[] unusedCodes = {"2014811"};
  private static int reservedCounter;
  private static int reservedInt;
  /**
   * For example on SDK 21 atLeastLollipop is true and atLeastMarshmallow is false.
   */
  public static final boolean atLeastFroyo = SDK_INT >= Build.VERSION_CODES.FROYO;
  public static final boolean atLeastGingerbread = SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
  public static final boolean atLeastHoneycomb = SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  public static final boolean atLeastIceCreamSandwich = SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  public static final boolean atLeastJellyBean = SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  public static final boolean atLeastJellyBeanMr2 = SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
  public static final boolean atLeastKitKat = SDK_INT >= Build.VERSION_CODES.KITKAT;
  public static final boolean atLeastLollipop = SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  public static final boolean atLeastLollipopMr1 = SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
  public static final boolean atLeastMarshmallow = SDK_INT >= Build.VERSION_CODES.M;

  /**
   * These three are not final, so unlike the atLeast constants they can be reassigned at runtime.
   */
  public static boolean isPreKitKat = (SDK_INT < Build.VERSION_CODES.KITKAT);
  /**
   * KITKAT_WATCH is level 20, so this is true through KitKat at level 19.
   */
  public static boolean isBeforeKitKatWatch = (SDK_INT < Build.VERSION_CODES.KITKAT_WATCH);
  public static boolean isBeforeLollipop = (SDK_INT < Build.VERSION_CODES.LOLLIPOP);
}
