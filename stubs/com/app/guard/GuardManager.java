// Stand-in for the guard library's GuardManager (outside library, not served by any registry): keeps watch over the app's screen it was started from.
package com.app.guard;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class GuardManager {
  /** Java callers reach the single instance as GuardManager.Companion.getInstance(). */
  public static final Holder Companion = new Holder();
  private static final GuardManager INSTANCE = new GuardManager();

  private WeakReference<Activity> guarded = new WeakReference<>(null);
  private boolean active;

  public static final class Holder {
    public GuardManager getInstance() {
      return INSTANCE;
    }
  }

  /** Drops the watch once the guarded screen has finished. */
  public synchronized void update() {
    Activity activity = guarded.get();
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      active = false;
    }
  }

  public synchronized boolean isActive() {
    return active;
  }

  public synchronized void start(Activity activity, boolean force) {
    if (active && !force) return;
    guarded = new WeakReference<>(activity);
    active = true;
  }
}
