// Stand-in for the base library's TaskExecutor (outside library, not served by any registry): runs tasks on a background thread pool.
package com.android.absbase.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
  private static final ExecutorService POOL = Executors.newCachedThreadPool();

  public static void execute(Runnable task) {
    POOL.execute(task);
  }
}
