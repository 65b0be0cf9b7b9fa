/*
 * A VideoView that starts its looping playback by itself as soon as its player has finished
 * preparing, so callers only need to set a source.
 */
package com.raltara.ui.videoanimview;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

public class PluginVideoView extends VideoView {

    public PluginVideoView(Context context) {
        super(context);
        this.setupSurfaceCallback();
    }

    public PluginVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupSurfaceCallback();
    }

    public PluginVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setupSurfaceCallback();
    }

    private void setupSurfaceCallback() {
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The base class's internal prepared listener sets playerReady before forwarding
                // to this one, so the start check in startPlayback passes here.
                PluginVideoView.this.startPlayback();
            }
        });
    }
}
