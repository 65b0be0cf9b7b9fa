/*
 * Contract a plugin implements to supply video and ringtone sources from raw ids or asset paths,
 * call-on/off and head resource ids, JSON config, and canvas drawing.
 */
package com.raltara.plugin;

import android.graphics.Canvas;

import org.json.JSONObject;

public interface IRaltaraPlugin {

    int PLUGIN_VERSION = 1;

    int version();

    int getVideoRawId();

    String getVideoAssetsPath();

    JSONObject getConfig();

    String getPackageName();

    int getCallOnResId();

    int getCallOffResId();

    int getHeadResId();

    String getRingtoneRawId();

    String getRingtoneAssetsPath();

    boolean hasRingtone();

    void onDraw(final Canvas canvas);
}
