/*
 * Template base for screens: onCreate runs the three subclass hooks in a fixed order, window
 * setup, then views, then data, so views exist before data fills them. On each start, unless
 * DisplayPolicy.PolicyHelper.check returns true, it refreshes the shared GuardManager instance and
 * starts it for this activity if it is not already active.
 */
package com.torreza.ui;

import android.os.Bundle;

import com.app.guard.GuardManager;
import com.torreza.utils.DisplayPolicy;

public abstract class BaseActivity extends com.android.absbase.ui.BaseActivity {


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupWindow(savedInstanceState);
    initViews(savedInstanceState);
    initData(savedInstanceState);
  }

  protected abstract void setupWindow(Bundle savedInstanceState);

  public abstract void initViews(Bundle savedInstanceState);

  protected abstract void initData(Bundle savedInstanceState);


  @Override
  protected void onStart() {
    super.onStart();
    if (!DisplayPolicy.PolicyHelper.check(this, false, null)) {
      GuardManager guardManager = GuardManager.Companion.getInstance();
      guardManager.update();
      if (!guardManager.isActive()) {
        guardManager.start(this, false);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
