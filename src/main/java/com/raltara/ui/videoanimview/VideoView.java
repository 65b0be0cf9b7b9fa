package com.raltara.ui.videoanimview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;

/**
 * SurfaceView that plays one looping video from a file, a raw resource or an asset. It resizes
 * itself inside a RelativeLayout parent. Players are built only once both a source and a surface
 * exist.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = VideoView.class.getName();
    /** Used to retreieve the correct assets */
    private Resources resources;
    /** Callback registered with this view */
    private VideoViewCallback callback;
    /** Player used to display the video */
    private MediaPlayer mediaPlayer;
    /**
     * Second player on the same source, queued behind mediaPlayer once prepared; only created
     * above KitKat.
     */
    private MediaPlayer nextPlayer;
    /** Are we prepared to play video */
    private boolean prepared;
    /** Has mediaPlayer finished preparing, so that it may start */
    private boolean playerReady;
    /** Asset path, if being played from assets */
    private String assetPath;
    /** What type of source is being used to access the video */
    private int sourceType = 2;
    /**
     * -1 means no raw resource is set.
     */
    private int rawId = -1;
    /** Reference to the current surface holder */
    private SurfaceHolder surfaceHolder;
    /** Video height */
    private float videoHeight;
    private float videoWidth;
    /** Used to check if an error has occured */
    private boolean hasError = false;
    /** In case of video based on runtime input */
    protected File videoFile;
    /** Listeners the player events are forwarded to */
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;

    /** Internal listener used to track when a media player is ready */
    private MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // The layout is sized before the external listener runs, so a listener that starts
            // playback sees the final size.
            playerReady = true;
            videoSizeChangedListener.onVideoSizeChanged(mp, mp.getVideoWidth(), mp.getVideoHeight());

            if (preparedListener != null) {
                preparedListener.onPrepared(mp);
            }
        }
    };

    /** Internal listener used to track changes of the video size */
    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // Uses the player's own dimensions rather than the arguments; nothing changes when mp
            // is null.
            if (mp != null) {
                videoHeight = mp.getVideoHeight();
                videoWidth = mp.getVideoWidth();
                updateLayoutParams();
                requestLayout();
            }
        };
    };

    /** Internal listener used to track the seek operation */
    private MediaPlayer.OnSeekCompleteListener internalSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (seekCompleteListener != null) {
                seekCompleteListener.onSeekComplete(mp);
            }
        }
    };

    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (completionListener != null) {
                completionListener.onCompletion(mp);
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (!hasError) {
                hasError = true;
            }
            // The failed player is reset, and a rebuild runs 100 ms later with prepared cleared so
            // preparePlayers does not skip it. Returning true marks the error as handled, so no
            // completion callback follows.
            mediaPlayer.reset();
            playerReady = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prepared = false;
                    preparePlayers();
                    requestLayout();
                    invalidate();
                }
            }, 100);

            return true;
        }
    };

    private MediaPlayer.OnInfoListener internalInfoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            // When an info listener is set, its return value is used and the callback is not
            // notified.
            if (infoListener != null) {
                return infoListener.onInfo(mediaPlayer, what, extra);
            }

            if (callback != null) {
                callback.onVideoInfo();
            }
            return true;
        }
    };

    /**
     * A callback notified when the SurfaceHolder of this view has been created
     * and when the player reports info while no info listener is set.
     */
    public interface VideoViewCallback {
        void onSurfaceReady(final SurfaceHolder holder);
        void onVideoInfo();
    }

    private MediaPlayer.OnBufferingUpdateListener internalBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
            if (bufferingUpdateListener != null) {
                bufferingUpdateListener.onBufferingUpdate(mediaPlayer, percent);
            }
        }
    };

    public VideoView(Context context) {
        super(context);
        this.setupSurfaceCallback();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupSurfaceCallback();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setupSurfaceCallback();
    }

    private void setupSurfaceCallback() {
        getHolder().addCallback(this);
    }

    /**
     * Sets the source to be used based on a raw resource id.
     *
     * @param rawId
     */
    public void setRawSource(final int rawId) {
        // 0 selects the raw resource, which setDataSource reads through resources, so setResources
        // must come first. While a player is prepared, preparePlayers skips, so the new source
        // applies only after release or a new surface.
        this.sourceType = 0;
        this.rawId = rawId;
        preparePlayers();
        requestLayout();
        invalidate();
    }

    /**
     * Sets the source to be used based on an asset path.
     *
     * @param assetPath
     */
    public void setAssetSource(final String assetPath) {
        // 1 selects the asset path; the same resources and prepared rules as in setRawSource
        // apply.
        this.sourceType = 1;
        this.assetPath = assetPath;
        preparePlayers();
        requestLayout();
        invalidate();
    }

    /**
     * In order to play assets we need to retrieve Resources
     *
     * @param resources
     *            A resources instance used to access the assets
     */
    public void setResources(Resources resources) {
        this.resources = resources;
    }

    /**
     * Appends a callback to the view that will be send events about the video
     * playback
     *
     * @param aCallback
     *            The new callback
     */
    public void setCallback(VideoViewCallback aCallback) {
        callback = aCallback;
    }

    /**
     * Prepares the media player
     */
    private void preparePlayers() {
        // Runs only with some source, a surface and no prepared player. Calling it again while
        // prepared does nothing.
        if ((assetPath != null || videoFile != null || rawId != -1) && surfaceHolder != null && !prepared) {
            try {
                // Frees any earlier players before creating new ones, and also clears prepared.
                releasePlayers();
                mediaPlayer = new MediaPlayer();
                // The display is attached before prepareAsync so frames render onto this surface.
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setScreenOnWhilePlaying(false);
                mediaPlayer.setOnPreparedListener(internalPreparedListener);
                mediaPlayer.setOnSeekCompleteListener(internalSeekCompleteListener);
                mediaPlayer.setOnCompletionListener(internalCompletionListener);
                mediaPlayer.setOnErrorListener(errorListener);
                mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
                mediaPlayer.setOnInfoListener(internalInfoListener);
                mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
                setDataSource(mediaPlayer);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepareAsync();

                // The second player is only built above KitKat (API 19). Once prepared, it is
                // queued to follow mediaPlayer.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    nextPlayer = new MediaPlayer();
                    setDataSource(nextPlayer);
                    nextPlayer.setOnPreparedListener((new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // If queuing throws IllegalArgumentException, it is logged and
                            // mediaPlayer keeps playing alone.
                            try {
                                mediaPlayer.setNextMediaPlayer(mp);
                                mediaPlayer.setDisplay(surfaceHolder);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }));
                    nextPlayer.prepareAsync();
                }

                // prepared means the players were created and preparation started, not that
                // preparation finished.
                prepared = true;
            } catch (IOException e) {
                e.printStackTrace();
                // When setDataSource throws IOException, prepared stays false so the next call
                // retries. That retry releases any players already created.
                prepared = false;
            }
        }
    }

    /**
     * Raw and asset sources need resources to be set; the file source needs videoFile to be set.
     */
    private void setDataSource(MediaPlayer mediaPlayer) throws IOException {
        if (sourceType == 2) {
            mediaPlayer.setDataSource(videoFile.getPath());
        } else if (sourceType == 0) {
            // The start offset and length select the entry inside the package file, so the
            // descriptor alone would not be enough.
            AssetFileDescriptor afd = resources.openRawResourceFd(rawId);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The player keeps its own copy of the descriptor.
            afd.close();
        } else {
            AssetFileDescriptor afd = resources.getAssets().openFd(assetPath);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    /**
     * Released the media player
     */
    public void releasePlayers() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            // Listeners are cleared before reset and release so no callback arrives during
            // teardown.
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.setOnInfoListener(null);
            mediaPlayer.setOnBufferingUpdateListener(null);
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (nextPlayer != null) {
            if (nextPlayer.isPlaying()) {
                nextPlayer.stop();
            }

            nextPlayer.setOnPreparedListener(null);
            nextPlayer.setOnCompletionListener(null);
            nextPlayer.setOnSeekCompleteListener(null);
            nextPlayer.setOnCompletionListener(null);
            nextPlayer.setOnErrorListener(null);
            nextPlayer.setOnVideoSizeChangedListener(null);
            nextPlayer.setOnInfoListener(null);
            nextPlayer.setOnBufferingUpdateListener(null);
            nextPlayer.reset();
            nextPlayer.release();
            nextPlayer = null;
        }

        // The next preparePlayers call then builds fresh players.
        prepared = false;
        playerReady = false;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener aListener) {
        preparedListener = aListener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener aListener) {
        seekCompleteListener = aListener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener aListener) {
        completionListener = aListener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener aListener) {
        bufferingUpdateListener = aListener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener anInfoListener) {
        infoListener = anInfoListener;
    }

    public void startPlayback() {
        // A SurfaceView gets its surface only while visible, and preparePlayers needs that
        // surface.
        this.setVisibility(View.VISIBLE);
        this.requestFocus();
        preparePlayers();

        // Does nothing when no player exists yet, for example before a surface is created, or
        // while it is still preparing; PluginVideoView calls this again once it is prepared.
        if(mediaPlayer != null && playerReady && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * Updates the lauout params so that the movie doesn't play stretched and to
     * make sure that it is displayed centered on the screen
     */
    private void updateLayoutParams() {
        // The parent must be a ViewGroup and the params must be RelativeLayout.LayoutParams, or
        // the casts throw.
        ViewGroup parent = (ViewGroup) this.getParent();
        float parentWidth = parent.getWidth();
        float parentHeight = parent.getHeight();

        // Skipped until both the parent and the video report non-zero sizes, for example before
        // the parent is laid out.
        if (parentWidth > 0 && parentHeight > 0 && videoHeight > 0 && videoWidth > 0) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();

            float videoProportion = videoWidth / videoHeight;
            float screenProportion = parentWidth / parentHeight;

            // Either branch makes the video cover the parent and overflow in one direction, with
            // equal negative margins to centre it. Equal proportions leave the params unchanged.
            if (videoProportion < screenProportion) {
                // scale the width
                lp.width = (int) parentWidth;
                lp.height = (int) (parentWidth / videoProportion);
                lp.setMargins(0, ((int) (parentHeight - lp.height)) / 2, 0, ((int) (parentHeight - lp.height)) / 2);

            } else if (videoProportion > screenProportion) {
                // scale the height

                lp.height = (int) parentHeight;
                // Example: a 1280x720 video (1.78) in a 1080x2340 parent (0.46) gets height 2340,
                // width 4160, and side margins of -1540.
                lp.width = (int) (parentHeight * videoProportion);
                lp.setMargins(((int) (parentWidth - lp.width)) / 2, 0, ((int) (parentWidth - lp.width)) / 2, 0);
            }

            this.setLayoutParams(lp);
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Is called when the {@link android.view.Surface} of the SurfaceView has been created. We prepare
     * the player for the new surface and notify the registered callback about it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is stored before preparePlayers, which returns early while it is null.
        surfaceHolder = holder;
        preparePlayers();
        requestLayout();
        invalidate();

        if (callback != null) {
            callback.onSurfaceReady(holder);
        }
    }

    /**
     * This is called immediately before a surface is being destroyed. The players are
     * released and the surface holder reference is dropped.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Players draw onto this surface, so they are released before it goes away; the next
        // surfaceCreated prepares them again.
        releasePlayers();
        surfaceHolder = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
