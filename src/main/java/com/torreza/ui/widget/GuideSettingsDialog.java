/*
 * Bottom-anchored dialog that hosts a GuideSettingsPermitView: onCreate builds the view, sets it
 * as content, lays out the window and then starts the view's guide, and dismiss stops the view's
 * animations and drops it. Because the dialog may be shown from a non-Activity context, the window
 * type is chosen by SDK level so it can appear outside an activity.
 */
package com.torreza.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torreza.R;

public class GuideSettingsDialog extends Dialog {
  private GuideSettingsPermitView permitView;
  /**
   * Kept so onCreate can build the content view and adjustWindowLayout can tell whether it is an
   * Activity.
   */
  private Context context;

  public GuideSettingsDialog(Context context) {
    super(context, R.style.MyDialogTheme);
    this.context = context;

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    permitView = new GuideSettingsPermitView(context);
    setContentView(permitView);
    adjustWindowLayout();
    setCanceledOnTouchOutside(true);
    // The guide starts only after content and window layout are both set.
    permitView.startGuide();
  }

  private void adjustWindowLayout() {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    int navigationBarHeight = displayMetrics.heightPixels;

    Window window = getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    layoutParams.x = 0;
    layoutParams.y = navigationBarHeight;

    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

    // Full width, content height, pinned to the bottom edge.
    layoutParams.gravity = Gravity.BOTTOM;

    // A non-Activity context has no activity window, so a system window type is chosen by SDK
    // level: the phone type before KitKat and from N_MR1 until O, the toast type in between except
    // for one manufacturer, and TYPE_APPLICATION_OVERLAY from O on.
    if (!(context instanceof Activity)) {
      int buildVersion = Build.VERSION.SDK_INT;
      if (buildVersion < Build.VERSION_CODES.KITKAT) {
        window.setType(WindowManager.LayoutParams.TYPE_PHONE);
      } else if (buildVersion < Build.VERSION_CODES.N_MR1) {
        if ("Xiaomi".equals(Build.MANUFACTURER)) {
          window.setType(WindowManager.LayoutParams.TYPE_PHONE);
        } else {
          window.setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
      } else if (buildVersion < Build.VERSION_CODES.O) {
        window.setType(WindowManager.LayoutParams.TYPE_PHONE);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
      }
    } else {
      window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
    }

    // Pushes the edited attributes back to the window.
    this.onWindowAttributesChanged(layoutParams);
  }

  @Override
  public void dismiss() {
    super.dismiss();
    // The view is null after a first dismiss, so a second call skips stopAnimations.
    if (permitView != null) {
      permitView.stopAnimations();
    }
    permitView = null;

  }


}
