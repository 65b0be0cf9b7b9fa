// Stand-in for the base library's ConfigUtils (outside library, not served by any registry): the stored on/off switch of the base library's prompts (on unless stored off).
package com.android.absbase.utils;

public class ConfigUtils {
  public static boolean isEnabled() {
    return PrefsStore.getInstance().getBoolean("config_enabled", true);
  }
}
