/*
 * Drives one VideoPlayer backend at a time: a native, ExoPlayer or VLC wrapper, each shown through
 * its own view, with the other views hidden. selectPlayer creates the wrapper or reuses a matching
 * one, then attaches the error, audio-track and subtitle listeners. play hands URIs straight to
 * the player, except for the native wrapper, where a 500 ms debounce rebuilds the player and plays
 * only the newest URI. setVideoLayout and setSurfaceSize resize the container and surfaces and
 * toggle mSurfaceResized, which controls whether setAspectRatioMode takes effect immediately.
 * Audio-track and subtitle listeners reach the player only through selectPlayer, so set them
 * before it or call it again.
 */
package unnamed

import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingDeque
import org.json.JSONArray
import ru.dienet.wolfy.tv.appcore.model.App
import ru.dienet.wolfy.tv.appcore.video.VideoListeners.ErrorListener
import ru.dienet.wolfy.tv.appcore.video.VideoListeners.ProgressListener
import ru.dienet.wolfy.tv.appcore.video.listeners.AudioTrackListener
import ru.dienet.wolfy.tv.appcore.video.listeners.SubtitleListener as TrackListener

class VideoPlayerManager(
    private val videoViewsContainer: FrameLayout,
    private val surfaceFrameLayout: FrameLayout,
    private val exoPlayerView: PlayerView,
    private val videolanSurfaceView: SurfaceView,
    private val videolanSubtitleSurfaceView: SurfaceView,
    private val videoPlayerStateListener: VideoPlayer.StateListener,
    private val shutterVisibilityChangeListener: (Boolean) -> Unit
) {
    /**
     * Active backend; null before selectPlayer and after releasePlayer, in which case every
     * delegating method below does nothing.
     */
    private var player: VideoPlayer? = null
    /**
     * URIs queued by queueUriWithDelay; when the timer fires only the last one is played and the
     * rest are discarded.
     */
    private val pendingUris = LinkedBlockingDeque<String>()
    /**
     * Debounce timer for the native wrapper; cancelled and replaced on every queued URI.
     */
    private var refreshTimer: Timer? = null
    private var progressListener: ProgressListener? = null
    private var trackListener: TrackListener? = null

    fun setProgressListener(listener: ProgressListener?) {
        progressListener = listener
    }
    fun setTrackListener(listener: TrackListener?) {
        trackListener = listener
    }

    /**
     * Last requested mode; reapplied by setSurfaceSize and applied at once by setAspectRatioMode
     * only while mSurfaceResized is false.
     */
    private var aspectRatioMode: String = "RESIZE_MODE_FILL"
    /**
     * Handed to every wrapper: state 4 hides the shutter and reports the requested duration to
     * progressListener, and state 1 shows it. Every state, including these, is then forwarded to
     * the caller's listener.
     */
    private val wrapperStateListener = object : VideoPlayer.StateListener {
        override fun onStateChanged(state: Int) {
            if (state == 4) {
                shutterVisibilityChangeListener(false)
                // The callback reads progressListener when the duration arrives, so a listener set
                // after this call still receives it.
                player?.requestDuration { duration -> progressListener?.onProgress(duration.toInt()) }
            } else if (state == 1) {
                shutterVisibilityChangeListener(true)
            }
            videoPlayerStateListener.onStateChanged(state) // Delegate to the provided listener
        }
    }
    private var errorListener: ErrorListener? = null
    private var audioTrackListener: AudioTrackListener? = null


    /**
     * Unknown playerType values leave the current player and view visibility untouched, but the
     * listeners at the end are still reattached.
     */
    fun selectPlayer(playerType: String) {
        Log.i("Selected player:", playerType)
        val preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext())
        when (playerType) {
            "native" -> {
                // Unlike the other branches, the native wrapper is always released and rebuilt,
                // even when a native wrapper is already active.
                player?.release()
                player = null
                surfaceFrameLayout.visibility = FrameLayout.VISIBLE
                exoPlayerView.visibility = FrameLayout.INVISIBLE
                videolanSurfaceView.visibility = FrameLayout.INVISIBLE
                videolanSubtitleSurfaceView.visibility = FrameLayout.INVISIBLE

                if (player == null) {
                    player = NativeVideoPlayerWrapper(surfaceFrameLayout, wrapperStateListener)
                }
            }

            "exoplayer" -> {
                if (player != null && player !is ExoVideoPlayerWrapper) {
                    player?.release()
                    player = null
                }
                surfaceFrameLayout.visibility = FrameLayout.INVISIBLE
                exoPlayerView.visibility = FrameLayout.VISIBLE
                videolanSurfaceView.visibility = FrameLayout.INVISIBLE
                videolanSubtitleSurfaceView.visibility = FrameLayout.INVISIBLE
                if (player == null) {
                    // Falls back to 2 when the preference was never stored.
                    val exoExtensionRendererMode = readExoExtensionRendererMode(preferences)
                    player = ExoVideoPlayerWrapper(exoPlayerView, wrapperStateListener, exoExtensionRendererMode,
                        isSurfaceOverlayEnabled(),
                        shutterVisibilityChangeListener)
                    (player as ExoVideoPlayerWrapper).setOnMediaNotSupportedListener {
                        // Reads errorListener when the event fires, so a listener set later still
                        // gets this message.
                        errorListener?.onError("media not supported")
                    }
                }
            }

            "libvlc", "libvlc_mediacodec" -> {
                // On KitKat or older, VLC selection falls back to native; the recursive call
                // attaches the listeners itself, so returning here skips a second attachment.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    selectPlayer("native")
                    return
                }
                if (player != null && player !is VlcVideoPlayerWrapper) {
                    player?.release()
                    player = null
                }
                surfaceFrameLayout.visibility = FrameLayout.INVISIBLE
                exoPlayerView.visibility = FrameLayout.INVISIBLE
                videolanSurfaceView.visibility = FrameLayout.VISIBLE
                videolanSubtitleSurfaceView.visibility = FrameLayout.VISIBLE
                // The video surface is opaque and the subtitle surface translucent, so subtitles
                // drawn on it can sit over the video.
                videolanSurfaceView.holder.setFormat(PixelFormat.RGBA_8888)
                videolanSubtitleSurfaceView.holder.setFormat(PixelFormat.TRANSLUCENT)
                if (player == null) {
                    player = VlcVideoPlayerWrapper(videolanSurfaceView, videolanSubtitleSurfaceView, wrapperStateListener)
                    (player as VlcVideoPlayerWrapper).setSubtitleListener(trackListener)
                }
                (player as VlcVideoPlayerWrapper).setHwDecoding(playerType == "libvlc_mediacodec")
                (player as VlcVideoPlayerWrapper).setHwMode(readHardwareAcceleration(preferences))
                (player as VlcVideoPlayerWrapper).setUseMean(isMeanDecodeEnabled())
            }
        }
        // The error lambda reads errorListener at call time, whereas the audio-track and subtitle
        // listeners are passed as their current values.
        player?.setErrorListener { error: String? -> errorListener?.onError(error) }
        player?.setOnAudioTrackInfoListener(audioTrackListener)
        player?.setSubtitleListener(trackListener)
    }

    private fun isSurfaceOverlayEnabled(): Boolean {
        return App.getContext().resources.getBoolean(R.bool.use_surface_overlay)
    }

    private fun isMeanDecodeEnabled(): Boolean {
        return App.getContext().resources.getBoolean(R.bool.use_mean_decode)
    }

    fun readExoExtensionRendererMode(sharedPrefs: SharedPreferences): Int {
        return sharedPrefs.getInt("exo_extension_renderer_mode", 2)
    }

    /**
     * Returns an empty array for an unknown player type; otherwise it copies the wrapper's decoder
     * names in order.
     */
    fun getDecoderNames(playerType: String): JSONArray {
        val array = JSONArray()
        val names: Array<String?>
        names = when (playerType) {
            "native" -> NativeVideoPlayerWrapper.decoderNames()
            "exoplayer" -> ExoVideoPlayerWrapper.decoderNames()
            "libvlc", "libvlc_mediacodec" -> VlcVideoPlayerWrapper.decoderNames()
            else -> return array
        }
        for (name in names) {
            array.put(name)
        }
        return array
    }


    fun readHardwareAcceleration(sharedPrefs: SharedPreferences): Int {
        // Returns -1 when the preference was never stored.
        return sharedPrefs.getInt("hardware_acceleration", -1)
    }


    /**
     * Example: for (100, 50, 640, 360) the container is placed 100 px from the left and 50 px from
     * the top at 640x360. With VLC both surfaces fill it from (0, 0) and VLC gets the window size.
     * Other backends only move the container. Resize mode is forced to FILL, and
     * setAspectRatioMode then just stores its mode until setSurfaceSize runs.
     */
    fun setVideoLayout(x: Int, y: Int, width: Int, height: Int) {
        layoutX = x
        layoutY = y
        layoutWidth = width
        layoutHeight = height
        if (player is VlcVideoPlayerWrapper) {
            val params = FrameLayout.LayoutParams(width, height)
            params.leftMargin = x
            params.topMargin = y
            val surfaceParams = FrameLayout.LayoutParams(width, height)
            surfaceParams.leftMargin = 0
            surfaceParams.topMargin = 0
            videoViewsContainer.layoutParams = params
            videolanSurfaceView.layoutParams = surfaceParams
            videolanSubtitleSurfaceView.layoutParams = surfaceParams
            (player as VlcVideoPlayerWrapper).setWindowSize(width, height)
        } else {
            val params = ViewGroup.MarginLayoutParams(width, height)
            params.setMargins(x, y, 0, 0)
            videoViewsContainer.layoutParams = FrameLayout.LayoutParams(params)
        }
        if (player is NativeVideoPlayerWrapper) {
            (player as NativeVideoPlayerWrapper).setWindowSize(width, height)
        }
        mSurfaceResized = true
        player?.applyResizeMode("RESIZE_MODE_FILL")
    }

    /**
     * True after setVideoLayout and false after setSurfaceSize; decides whether setAspectRatioMode
     * applies immediately.
     */
    private var mSurfaceResized = false
    private var layoutX = 0
    private var layoutY = 0
    private var layoutWidth = 0
    private var layoutHeight = 0

    /**
     * Example: three calls within 500 ms each cancel the previous timer, so only the third URI
     * plays, once, 500 ms after the last call.
     */
    private fun queueUriWithDelay(uri: String) {
        // Cancel any existing timer
        refreshTimer?.cancel()
        refreshTimer?.purge()

        // State 2 hits neither shutter branch of wrapperStateListener, so it is only forwarded to
        // the caller's listener.
        wrapperStateListener.onStateChanged(2)


        // Add uri to pending queue
        pendingUris.addLast(uri)
        // Start new timer
        refreshTimer = Timer()
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() {
                // Dispatch the latest pending URI in the main thread after the timer ends
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    var lastUri: String? = null;
                    if (pendingUris.size > 0) {
                        try {
                            // Take the last updated uri
                            lastUri = pendingUris.last
                            pendingUris.clear()
                        } catch (e: Exception) {
                            ErrorLogger.log(e)
                        }
                    }

                    if(lastUri != null) {
                        // Rebuilds the current backend first, so each debounced URI starts on a
                        // fresh native wrapper.
                        switchPlayer()
                        player?.play(lastUri)
                        startPlayback()
                    }
                    refreshTimer = null
                }
            }
        }, 500)
    }
    /**
     * Only the native wrapper is debounced; other backends play and resume at once, and with no
     * player nothing happens.
     */
    fun play(uriString: String) {
        if(player is NativeVideoPlayerWrapper) {
            queueUriWithDelay(uriString);
        } else {
            player?.play(uriString);
            startPlayback()
        }
    }

    fun setAspectRatioMode(mode: String) {
        aspectRatioMode = mode
        if (!mSurfaceResized) {
            player?.applyResizeMode(aspectRatioMode)
        }
    }

    fun startPlayback() {
        player?.resume()
    }

    fun stopPlayback() {
        player?.stop()
    }

    /**
     * The container fills from (0, 0) at the given size. VLC surfaces get the same size, and the
     * stored aspect mode is reapplied after the resized flag is cleared.
     */
    fun setSurfaceSize(width: Int, height: Int) {
        val params = ViewGroup.MarginLayoutParams(width, height)
        params.setMargins(0, 0, 0, 0)
        videoViewsContainer.layoutParams = FrameLayout.LayoutParams(params)
        if (player is VlcVideoPlayerWrapper) {
            videolanSurfaceView.layoutParams = params
            videolanSubtitleSurfaceView.layoutParams = params
            (player as VlcVideoPlayerWrapper).setWindowSize(width, height)
        } else if (player is NativeVideoPlayerWrapper) {
            (player as NativeVideoPlayerWrapper).setWindowSize(width, height)
        }

        mSurfaceResized = false
        player?.applyResizeMode(aspectRatioMode)
    }

    /**
     * Clears both VLC surfaces whichever backend is active.
     */
    fun clearSurface() {
        VlcVideoPlayerWrapper.clearSurface(videolanSurfaceView.holder)
        VlcVideoPlayerWrapper.clearSurface(videolanSubtitleSurfaceView.holder)
    }


    fun getCurrentPosition(): Long {
        // With no player these getters fall back to 0, "RESIZE_MODE_FILL" and false.
        return player?.currentPosition ?: 0
    }

    fun getAspectRatioMode(): String {
        return player?.getResizeMode() ?: "RESIZE_MODE_FILL"
    }

    fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }

    fun pausePlayback() {
        player?.pause()
    }

    fun releasePlayer() {
        player?.release()
        player = null
    }

    /**
     * Rebuilds a backend of the same type; for VLC the type is taken from isHwDecoding so the
     * mediacodec choice survives, and any other wrapper type becomes exoplayer.
     */
    fun switchPlayer() {
        val currentPlayer = player ?: return
        // Determine player type and release the current player
        val playerType: String = when (currentPlayer) {
            is NativeVideoPlayerWrapper -> "native"
            is VlcVideoPlayerWrapper -> if (currentPlayer.isHwDecoding) "libvlc_mediacodec" else "libvlc"
            is ExoVideoPlayerWrapper -> "exoplayer"
            else -> "exoplayer" // Default to exoplayer for unhandled types
        }
        // Released and nulled first so selectPlayer builds a new wrapper instead of reusing the
        // current one.
        player?.release()
        player = null

        // Select the new player
        selectPlayer(playerType)
    }

    fun seekTo(timestamp: Long) {
        player?.seekTo(timestamp)
    }

    fun setSubtitleTrack(option: Int) {
        player?.setSpuTrack(option);
    }

    fun setAudioTrack(option: Int) {
        player?.setAudioTrack(option)
    }

    /**
     * Reaches the player only at the next selectPlayer call, which also covers switchPlayer.
     */
    fun setAudioTrackListener(listener: AudioTrackListener?) {
        audioTrackListener = listener
    }


    fun setErrorListener(errorListener: ErrorListener?) {
        this.errorListener = errorListener
    }
}
