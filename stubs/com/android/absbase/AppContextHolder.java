// Stand-in for the base library's AppContextHolder (outside library, not served by any registry): holds the application and answers context, package and version questions.
package com.android.absbase;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.absbase.ui.activity.Splash2Activity;

public class AppContextHolder {
  /** The application context; Kotlin callers read it as AppContextHolder.context. */
  public static Context context;
  private static Application app;

  public static void init(Application application) {
    app = application;
    context = application;
    Splash2Activity.track(application);
  }

  public static Context getContext() {
    return context;
  }

  public static Context getAppContext() {
    return context;
  }

  public static Application getApp() {
    return app;
  }

  public static String getPackageName() {
    return context.getPackageName();
  }

  private static PackageInfo packageInfo() {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  public static String getVersionName() {
    PackageInfo info = packageInfo();
    return info == null ? "" : info.versionName;
  }

  /** The app's version code, which plugin themes name in their supported version ranges. */
  public static int getSdkVersion() {
    PackageInfo info = packageInfo();
    return info == null ? 0 : info.versionCode;
  }
}
