// Stand-in for the base library's PrefsHelper (outside library, not served by any registry): the same store as PrefsStore, so the screen and the service share their counters.
package com.android.absbase.utils;

public class PrefsHelper {
  public static PrefsStore getInstance() {
    return PrefsStore.getInstance();
  }
}
