// Stand-in for the base library's MarketUtils (outside library, not served by any registry): opens an app's store page, in the browser when no store app is there.
package com.android.absbase.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.absbase.AppContextHolder;

public class MarketUtils {
  public static void openMarket(String packageName) {
    Context context = AppContextHolder.getContext();
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      BrowserUtils.openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
    }
  }
}
