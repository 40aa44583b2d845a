/*
 * Adapts Android's MediaPlayer to the VideoPlayer interface. The constructor adds a full-size
 * SurfaceView to the layout and listens to its holder, so the display is attached whenever the
 * surface exists. play builds a new MediaPlayer for each URL and prepares it asynchronously. Its
 * callbacks then drive state reports, track reports and sizing. The prepared and stopped flags
 * guard the calls that MediaPlayer allows only in certain states. Resizing changes the surface's
 * layout only after setWindowSize has given a window size.
 */
package unnamed

import android.media.MediaCodecList
import android.media.MediaPlayer
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import ru.dienet.wolfy.tv.appcore.video.listeners.AudioTrackListener
import ru.dienet.wolfy.tv.appcore.video.listeners.SubtitleListener

/**
 * Plays with Android's own MediaPlayer into a SurfaceView that it puts into the given FrameLayout
 * and takes out again on release.
 */
class NativeVideoPlayerWrapper(
    private val surfaceFrameLayout: FrameLayout,
    private var stateListener: VideoPlayer.StateListener?
) : VideoPlayer, SurfaceHolder.Callback {
    /**
     * Owned by this wrapper; release takes it out of the layout.
     */
    private val surfaceView = SurfaceView(surfaceFrameLayout.context)
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True from onPrepared until stop, release or the next play. Position, duration, seeking,
     * pausing and track calls all wait for it.
     */
    private var prepared = false
    /**
     * True after stop, so that resume prepares again instead of calling start.
     */
    private var stopped = false
    private var errorListener: ((String?) -> Unit)? = null
    private var audioTrackListener: AudioTrackListener? = null
    private var subtitleListener: SubtitleListener? = null
    private var resizeMode = "RESIZE_MODE_FILL"
    /**
     * Stays 0 until setWindowSize is called; applyResizeMode then only records the mode.
     */
    private var windowWidth = 0
    private var windowHeight = 0

    init {
        surfaceFrameLayout.addView(surfaceView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        surfaceView.holder.addCallback(this)
    }

    /**
     * Attaches a new surface to any current player; surfaceDestroyed detaches it, so the player is
     * not left drawing to a destroyed surface.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        mediaPlayer?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mediaPlayer?.setDisplay(null)
    }

    private fun report(state: Int) {
        stateListener?.onStateChanged(state)
    }

    /**
     * An error reports state 5 before the listener hears the message.
     */
    private fun fail(error: String?) {
        report(5)
        errorListener?.invoke(error)
    }

    /**
     * Releases any earlier player first, so of two calls in a row only the second URL plays.
     */
    override fun play(url: String) {
        mediaPlayer?.release()
        prepared = false
        stopped = false
        val player = MediaPlayer()
        mediaPlayer = player
        // Once prepared, the tracks are reported and the surface is sized for the real video size.
        // Playback then starts and reports 4.
        player.setOnPreparedListener {
            prepared = true
            reportTracks()
            applyResizeMode(resizeMode)
            it.start()
            report(4)
        }
        // Resizes again when the video size becomes known or changes.
        player.setOnVideoSizeChangedListener { _, _, _ -> applyResizeMode(resizeMode) }
        // Buffering start reports 2; buffering end reports 4 or 3, depending on whether playback
        // runs.
        player.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) report(2)
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) report(if (player.isPlaying) 4 else 3)
            false
        }
        player.setOnCompletionListener { report(5) }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener { _, what, extra ->
            fail("MediaPlayer error $what, $extra")
            true
        }
        try {
            // Attaches the display only if the surface already exists; otherwise surfaceCreated
            // attaches it later.
            if (surfaceView.holder.surface?.isValid == true) player.setDisplay(surfaceView.holder)
            player.setDataSource(url)
            // prepareAsync returns at once, so 2 is reported now and 4 follows from onPrepared.
            player.prepareAsync()
            report(2)
        } catch (e: Exception) {
            fail(e.toString())
        }
    }

    /** Track ids are places in getTrackInfo(), the numbers that selectTrack takes. */
    private fun reportTracks() {
        // Example: tracks video, audio, audio, timed text give audio ids [1, 2] and subtitle id
        // [3], each named by its language.
        val player = mediaPlayer ?: return
        val tracks = player.trackInfo
        val audio = tracks.indices.filter { tracks[it].trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO }
        val subtitles = tracks.indices.filter { isSubtitle(tracks[it]) }
        // With no audio tracks, -1 is sent without asking the player.
        audioTrackListener?.onAudioTracks(audio.map { tracks[it].language }, audio,
            if (audio.isEmpty()) -1 else player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO))
        subtitleListener?.onSubtitleTracks(subtitles.map { tracks[it].language }, subtitles, selectedSubtitle(player, tracks))
    }

    private fun isSubtitle(track: MediaPlayer.TrackInfo) =
        track.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE ||
            track.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT

    /**
     * The default argument lets setSpuTrack call it without a track array. The first subtitle or
     * timed-text track that the player reports as selected for its type wins, else -1.
     */
    private fun selectedSubtitle(player: MediaPlayer, tracks: Array<MediaPlayer.TrackInfo> = player.trackInfo): Int {
        return tracks.indices.firstOrNull { isSubtitle(tracks[it]) && player.getSelectedTrack(tracks[it].trackType) == it } ?: -1
    }

    override fun pause() {
        // Reports 3 only when playback was running, so pausing a paused or unprepared player does
        // nothing.
        if (isPlaying) {
            mediaPlayer?.pause()
            report(3)
        }
    }

    override fun resume() {
        val player = mediaPlayer ?: return
        // After stop, MediaPlayer must be prepared again; onPrepared then starts it.
        if (stopped) {
            stopped = false
            player.prepareAsync()
            report(2)
        } else if (prepared && !player.isPlaying) {
            player.start()
            report(4)
        }
    }

    override fun stop() {
        // Without preparation there is nothing to stop, so the state stays as it is.
        if (prepared) {
            mediaPlayer?.stop()
            prepared = false
            stopped = true
            report(3)
        }
    }

    /**
     * After release the surface is out of the layout and the listeners are gone, once the final 1
     * has been reported.
     */
    override fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
        surfaceView.holder.removeCallback(this)
        surfaceFrameLayout.removeView(surfaceView)
        report(1)
        stateListener = null
        errorListener = null
    }

    override val currentPosition: Long
        get() = if (prepared) mediaPlayer?.currentPosition?.toLong() ?: 0 else 0

    override val isPlaying: Boolean
        get() = prepared && mediaPlayer?.isPlaying == true

    override fun seekTo(timeMs: Long) {
        if (prepared) mediaPlayer?.seekTo(timeMs.toInt())
    }

    override fun requestDuration(listener: (Long) -> Unit) {
        // Reports 0 before preparation.
        listener(if (prepared) mediaPlayer?.duration?.toLong() ?: 0 else 0)
    }

    /**
     * Only stores the size; it takes effect at the next applyResizeMode.
     */
    fun setWindowSize(width: Int, height: Int) {
        windowWidth = width
        windowHeight = height
    }

    /**
     * Sizes the surface in the window as VlcVideoPlayerWrapper sizes its own. Until a window size
     * is given, the surface fills the layout, and only the mode is kept.
     */
    override fun applyResizeMode(resizeMode: String): String {
        // Unknown names become FILL.
        val mode = when (resizeMode) {
            "RESIZE_MODE_FIT", "RESIZE_MODE_ZOOM", "RESIZE_MODE_16_9", "RESIZE_MODE_FIXED_4_3" -> resizeMode
            else -> "RESIZE_MODE_FILL"
        }
        this.resizeMode = mode
        if (windowWidth <= 0 || windowHeight <= 0) return mode
        val player = mediaPlayer
        // Falls back to the window's own ratio when the video size is unknown, so FIT then fills
        // the window.
        val ratio = if (player != null && prepared && player.videoWidth > 0 && player.videoHeight > 0)
            player.videoWidth.toDouble() / player.videoHeight else windowWidth.toDouble() / windowHeight
        var width = windowWidth.toDouble()
        var height = windowHeight.toDouble()
        // Worked example for a 1920x1080 window and 4:3 video. FIT gives 1440x1080, since 1.33 <
        // 1.78 makes width 1080 × 1.33. ZOOM gives 2880x2160, 16:9 gives 1920x1080, 4:3 gives
        // 1440x1080, and FILL keeps 1920x1080.
        when (mode) {
            "RESIZE_MODE_FIT" -> if (ratio > width / height) height = width / ratio else width = height * ratio
            "RESIZE_MODE_ZOOM" -> {
                width = height * ratio * 2
                height *= 2
            }
            "RESIZE_MODE_16_9" -> width = height * 16 / 9
            "RESIZE_MODE_FIXED_4_3" -> width = height * 4 / 3
        }
        // Centred in the layout, as in the constructor.
        surfaceView.layoutParams = FrameLayout.LayoutParams(width.toInt(), height.toInt(), Gravity.CENTER)
        return mode
    }

    override fun getResizeMode(): String = resizeMode

    override fun setAudioTrack(index: Int) {
        // The index is a place in getTrackInfo, from the audio listener; negative ids and
        // unprepared players are ignored.
        if (index >= 0 && prepared) mediaPlayer?.selectTrack(index)
    }

    /** -1 turns the subtitles off. */
    override fun setSpuTrack(id: Int) {
        val player = mediaPlayer ?: return
        if (!prepared) return
        if (id >= 0) {
            player.selectTrack(id)
        } else if (id == -1) {
            // Deselects whichever subtitle track is selected; other negative ids do nothing.
            selectedSubtitle(player).takeIf { it >= 0 }?.let { player.deselectTrack(it) }
        }
    }

    override fun setErrorListener(listener: (String?) -> Unit) {
        errorListener = listener
    }

    override fun setOnAudioTrackInfoListener(listener: AudioTrackListener?) {
        audioTrackListener = listener
    }

    override fun setSubtitleListener(listener: SubtitleListener?) {
        subtitleListener = listener
    }

    companion object {
        /** The names of the device's decoders. */
        fun decoderNames(): Array<String?> =
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter { !it.isEncoder }.map { it.name }.toTypedArray()
    }
}
