// Stand-in for the base library's thread.ThreadUtils (outside library, not served by any registry): runs work on the main thread after a delay, or drops it before it runs.
package com.android.absbase.utils.thread;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  public static void postDelayed(Runnable runnable, long delayMillis) {
    MAIN.postDelayed(runnable, delayMillis);
  }

  public static void removeCallbacks(Runnable runnable) {
    MAIN.removeCallbacks(runnable);
  }
}
