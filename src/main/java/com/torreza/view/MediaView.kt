/*
 * Custom view that plays a clip into its TextureView and falls back to a default image. open
 * replaces any previous MediaPlayer and prepares the new one asynchronously; start only sets
 * playWhenReady, and playback begins once the player is also prepared. The surface and the player
 * may arrive in either order, and whichever comes second connects them. Call setDataSource or
 * setAssetDataSource before start, since open resets playWhenReady.
 */
package com.torreza.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView
import com.torreza.R

/**
 * Root of layout_media_view: plays a clip on its TextureView through a MediaPlayer and shows the
 * default image until playback starts or when the clip cannot be played.
 */
class MediaView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener {
    private var imageView: ImageView? = null
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var looping = false
    private var prepared = false
    private var playWhenReady = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        imageView = findViewById(R.id.media_default_image)
        findViewById<TextureView>(R.id.media_texture)?.surfaceTextureListener = this
    }

    fun setDefaultImage(bitmap: Bitmap) {
        imageView?.setImageBitmap(bitmap)
        imageView?.visibility = VISIBLE
    }

    fun setDefaultImage(resId: Int) {
        imageView?.setImageResource(resId)
        imageView?.visibility = VISIBLE
    }

    fun setDataSource(path: String?) {
        open { it.setDataSource(path) }
    }

    fun setAssetDataSource(assetPath: String?) {
        open { mediaPlayer ->
            context.assets.openFd(assetPath ?: "").use { mediaPlayer.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        }
    }

    /**
     * Stored so a player created by a later open loops too.
     */
    fun setLooping(looping: Boolean) {
        this.looping = looping
        player?.isLooping = looping
    }

    fun start() {
        playWhenReady = true
        // Plays right away when already prepared; otherwise the prepared listener does it.
        if (prepared) play()
    }

    private fun open(setSource: (MediaPlayer) -> Unit) {
        // Resets prepared and playWhenReady, so a start called before this open is forgotten.
        release()
        val mediaPlayer = MediaPlayer()
        try {
            setSource(mediaPlayer)
            mediaPlayer.isLooping = looping
            surface?.let { mediaPlayer.setSurface(it) }
            mediaPlayer.setOnPreparedListener {
                prepared = true
                if (playWhenReady) play()
            }
            // Returning true marks the error handled, so no completion callback follows; the
            // default image shows again.
            mediaPlayer.setOnErrorListener { _, _, _ ->
                imageView?.visibility = VISIBLE
                true
            }
            mediaPlayer.prepareAsync()
            // Assigned only after setup succeeded; on failure player stays null from release, and
            // later calls on it do nothing.
            player = mediaPlayer
        } catch (e: Exception) {
            // An unreadable clip keeps the default image.
            mediaPlayer.release()
        }
    }

    private fun play() {
        player?.start()
        // Hides the default image, which setDefaultImage or a player error can show again.
        imageView?.visibility = GONE
    }

    private fun release() {
        player?.release()
        player = null
        prepared = false
        playWhenReady = false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        release()
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture).also { player?.setSurface(it) }
    }

    /**
     * Detaches the player before releasing the surface; returning true lets TextureView release
     * the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        player?.setSurface(null)
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
