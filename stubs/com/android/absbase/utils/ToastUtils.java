// Stand-in for the base library's ToastUtils (outside library, not served by any registry): shows short toasts on the main thread.
package com.android.absbase.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.absbase.AppContextHolder;

public class ToastUtils {
  /** Java callers reach the toasts as ToastUtils.Companion.show(..). */
  public static final Shower Companion = new Shower();

  public static void show(Context context, String msg) {
    Companion.show(context, msg);
  }

  public static final class Shower {
    public void show(String msg) {
      show(AppContextHolder.getContext(), msg);
    }

    public void show(final Context context, final String msg) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
      } else {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
          }
        });
      }
    }
  }
}
