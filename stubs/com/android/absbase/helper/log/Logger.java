// Stand-in for the base library's Logger (outside library, not served by any registry): writes to android.util.Log.
package com.android.absbase.helper.log;

import android.util.Log;

public class Logger {
  public static void d(String tag, String msg) {
    Log.d(tag, String.valueOf(msg));
  }

  public static void debug(String tag, String msg) {
    Log.d(tag, String.valueOf(msg));
  }

  public static void log(String tag, String msg) {
    Log.v(tag, String.valueOf(msg));
  }

  public static void info(String tag, String msg) {
    Log.i(tag, String.valueOf(msg));
  }

  public static void warn(String tag, String msg) {
    Log.w(tag, String.valueOf(msg));
  }

  public static void error(String tag, String msg) {
    Log.e(tag, String.valueOf(msg));
  }

  public static void printException(Throwable e) {
    Log.e("Logger", "exception", e);
  }
}
