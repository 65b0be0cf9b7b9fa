// Stand-in for the base library's ThreadUtils (outside library, not served by any registry): runs work on the main thread after a delay.
package com.android.absbase.utils;

public class ThreadUtils {
  public static void runDelayed(Runnable runnable, long delayMillis) {
    com.android.absbase.utils.thread.ThreadUtils.postDelayed(runnable, delayMillis);
  }
}
