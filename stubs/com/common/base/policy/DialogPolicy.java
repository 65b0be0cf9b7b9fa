// Stand-in for the base library's DialogPolicy (outside library, not served by any registry): shows the policy dialog, tells its Config what happened and keeps its last showing in prefs.
package com.common.base.policy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;

import com.android.absbase.utils.PrefsStore;

public class DialogPolicy {
  private static final String KEY_LAST_SHOWN = "dialog_policy_last_shown";
  private static final String KEY_ENABLED = "dialog_policy_enabled";
  public static final int ERROR_NO_ACTIVITY = 1;
  public static final int ERROR_SHOW_FAILED = 2;

  private static AlertDialog current;

  /** What the host is told about a shown dialog. */
  public interface Config {
    boolean onDisplayed();

    boolean onDismissed();

    boolean onError(int code);
  }

  public static class Status {
    private final boolean enabled;

    Status(boolean enabled) {
      this.enabled = enabled;
    }

    public boolean isEnabled() {
      return enabled;
    }
  }

  /** The stored policy switch, or null while none was stored. */
  public static Status getStatus() {
    PrefsStore store = PrefsStore.getInstance();
    String value = store.getString(KEY_ENABLED, null);
    return value == null ? null : new Status(Boolean.parseBoolean(value));
  }

  public static long getLastShownTime() {
    return Long.parseLong(PrefsStore.getInstance().getString(KEY_LAST_SHOWN, "0"));
  }

  public static void recordShown() {
    PrefsStore.getInstance().putString(KEY_LAST_SHOWN, String.valueOf(System.currentTimeMillis()));
  }

  /** Whether a policy dialog is on screen now. */
  public static boolean hasShown(Application app) {
    return current != null && current.isShowing();
  }

  public static void show(Context context, Application app, final Config config) {
    if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
      if (config != null) config.onError(ERROR_NO_ACTIVITY);
      return;
    }
    CharSequence label = app.getApplicationInfo().loadLabel(app.getPackageManager());
    AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(label)
        .setMessage("Thanks for using " + label + "!")
        .setPositiveButton(android.R.string.ok, null)
        .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface shownDialog) {
        if (config != null) config.onDisplayed();
      }
    });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dismissedDialog) {
        current = null;
        if (config != null) config.onDismissed();
      }
    });
    try {
      dialog.show();
      current = dialog;
    } catch (RuntimeException e) {
      if (config != null) config.onError(ERROR_SHOW_FAILED);
    }
  }
}
