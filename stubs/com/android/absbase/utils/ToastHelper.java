// Stand-in for the base library's ToastHelper (outside library, not served by any registry): a short toast with the application context.
package com.android.absbase.utils;

public class ToastHelper {
  public static void show(String msg) {
    ToastUtils.Companion.show(msg);
  }
}
