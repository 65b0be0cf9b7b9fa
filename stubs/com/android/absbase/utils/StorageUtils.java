// Stand-in for the base library's StorageUtils (outside library, not served by any registry): the path of a named folder in the app's files directory.
package com.android.absbase.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {
  public static String getDirPath(Context context, String name, boolean create) {
    File dir = new File(context.getFilesDir(), name);
    if (create && !dir.exists()) dir.mkdirs();
    return dir.getAbsolutePath();
  }
}
