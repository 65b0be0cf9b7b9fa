// Stand-in for the base library's Splash2Activity (outside library, not served by any registry): getActivity() answers the app's activity that was resumed last.
package com.android.absbase.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class Splash2Activity extends Activity {
  private static WeakReference<Activity> current = new WeakReference<>(null);

  public static Activity getActivity() {
    return current.get();
  }

  /** Follows the application's activities so getActivity() knows the one in front. */
  public static void track(Application application) {
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity activity, Bundle state) {}
      @Override public void onActivityStarted(Activity activity) {}
      @Override public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
      }
      @Override public void onActivityPaused(Activity activity) {}
      @Override public void onActivityStopped(Activity activity) {}
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
      @Override public void onActivityDestroyed(Activity activity) {
        if (current.get() == activity) current = new WeakReference<>(null);
      }
    });
  }
}
