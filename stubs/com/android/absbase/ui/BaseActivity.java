// Stand-in for the base library's BaseActivity (outside library, not served by any registry): an AppCompat activity with a main-thread postDelayed that ends with the screen.
package com.android.absbase.ui;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
  private final Handler handler = new Handler(Looper.getMainLooper());

  public void postDelayed(Runnable runnable, long delayMillis) {
    handler.postDelayed(runnable, delayMillis);
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
