/*
 * Adapts ExoPlayer to the VideoPlayer interface. The constructor builds a player with the given
 * extension renderer mode, attaches it to the PlayerView and registers the wrapper as the player's
 * listener. ExoPlayer's callbacks come back through three methods. onEvents maps the playback
 * state to the shared state numbers and reports only changes. onTracksChanged and onPlayerError
 * feed the track, error and not-supported listeners. The resize mode is kept as a string and
 * applied both to the PlayerView and to the content frame's aspect ratio, so each video size
 * change applies it again. release frees the player and detaches it from the view.
 */
package unnamed

import android.view.SurfaceView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoSize
import ru.dienet.wolfy.tv.appcore.video.listeners.AudioTrackListener
import ru.dienet.wolfy.tv.appcore.video.listeners.SubtitleListener

/**
 * Plays with ExoPlayer in the given PlayerView. Track ids are places in ExoPlayer's current track
 * groups.
 */
class ExoVideoPlayerWrapper(
    private val playerView: PlayerView,
    private var stateListener: VideoPlayer.StateListener?,
    extensionRendererMode: Int,
    surfaceOverlay: Boolean,
    private val shutterVisibilityChangeListener: (Boolean) -> Unit
) : VideoPlayer, Player.Listener {
    /**
     * The renderers factory carries the extension renderer mode, which decides whether extension
     * decoders are used and whether they are preferred over the platform's.
     */
    private val exoPlayer = ExoPlayer.Builder(playerView.context,
        DefaultRenderersFactory(playerView.context).setExtensionRendererMode(extensionRendererMode)).build()
    /**
     * Null when the PlayerView's layout has no content frame; applyAspectRatio then does nothing.
     */
    private val contentFrame: AspectRatioFrameLayout? =
        playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_content_frame)
    /**
     * The last state sent to the state listener. It starts at 0, which is not a real state, so the
     * first onEvents always reports.
     */
    private var reportedState = 0
    /**
     * The mode name as last applied; applyAspectRatio reads it to choose a fixed ratio.
     */
    private var resizeMode = "RESIZE_MODE_FILL"
    private var errorListener: ((String?) -> Unit)? = null
    private var mediaNotSupportedListener: (() -> Unit)? = null
    private var audioTrackListener: AudioTrackListener? = null
    private var subtitleListener: SubtitleListener? = null

    init {
        playerView.player = exoPlayer
        // Raises the SurfaceView over other media surfaces in the window; skipped when the view's
        // surface is not a SurfaceView.
        if (surfaceOverlay) (playerView.videoSurfaceView as? SurfaceView)?.setZOrderMediaOverlay(true)
        exoPlayer.addListener(this)
    }

    fun setOnMediaNotSupportedListener(listener: () -> Unit) {
        mediaNotSupportedListener = listener
    }

    /**
     * Reads the player's current state rather than the events, so several changes in one batch
     * collapse into the final state. For example, READY while playing gives 4 and READY while
     * paused gives 3. IDLE gives 5 when the player holds an error, since ExoPlayer goes idle after
     * one, and 1 otherwise.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        val state = when (exoPlayer.playbackState) {
            Player.STATE_BUFFERING -> 2
            Player.STATE_READY -> if (exoPlayer.isPlaying) 4 else 3
            Player.STATE_ENDED -> 5
            else -> if (exoPlayer.playerError != null) 5 else 1
        }
        if (state != reportedState) {
            reportedState = state
            stateListener?.onStateChanged(state)
        }
    }

    /**
     * Hides the shutter once a frame is on screen; play shows it again.
     */
    override fun onRenderedFirstFrame() {
        shutterVisibilityChangeListener(false)
    }

    /**
     * Unsupported container, manifest or format errors go to the not-supported listener instead of
     * the error listener.
     */
    override fun onPlayerError(error: PlaybackException) {
        when (error.errorCode) {
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> mediaNotSupportedListener?.invoke()
            else -> errorListener?.invoke(error.message)
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Media whose track groups are all unsupported counts as not supported; an empty track
        // list does not trigger it.
        if (!tracks.isEmpty && tracks.groups.none { it.isSupported }) mediaNotSupportedListener?.invoke()
        // Ids are indexes into tracks.groups, the same numbers that selectTrack checks. For
        // example, groups video, audio, audio, text give audio ids [1, 2] and text id [3].
        val audio = tracks.groups.indices.filter { tracks.groups[it].type == C.TRACK_TYPE_AUDIO }
        val text = tracks.groups.indices.filter { tracks.groups[it].type == C.TRACK_TYPE_TEXT }
        // The active id is the first selected group of the type, or -1 when none is selected.
        audioTrackListener?.onAudioTracks(audio.map { trackName(tracks, it) }, audio,
            audio.firstOrNull { tracks.groups[it].isSelected } ?: -1)
        subtitleListener?.onSubtitleTracks(text.map { trackName(tracks, it) }, text,
            text.firstOrNull { tracks.groups[it].isSelected } ?: -1)
    }

    /**
     * Names a group by its first format's label, then its language, then its id as text.
     */
    private fun trackName(tracks: Tracks, id: Int): String {
        val format = tracks.groups[id].getTrackFormat(0)
        return format.label ?: format.language ?: id.toString()
    }

    /**
     * The new size changes the ratio that the modes without a fixed ratio compute.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        applyAspectRatio()
    }

    /**
     * Shows the shutter until onRenderedFirstFrame hides it, then replaces the media item and
     * plays as soon as it is prepared.
     */
    override fun play(url: String) {
        shutterVisibilityChangeListener(true)
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
        exoPlayer.play()
    }

    override fun pause() {
        exoPlayer.pause()
    }

    override fun resume() {
        // A player in IDLE, after stop or an error, must be prepared again before play has any
        // effect.
        if (exoPlayer.playbackState == Player.STATE_IDLE) exoPlayer.prepare()
        exoPlayer.play()
    }

    override fun stop() {
        exoPlayer.stop()
    }

    /**
     * Reports state 1 itself, then drops the state and error listeners so that no later report
     * reaches them.
     */
    override fun release() {
        exoPlayer.release()
        playerView.player = null
        stateListener?.onStateChanged(1)
        stateListener = null
        errorListener = null
    }

    override val currentPosition: Long
        get() = exoPlayer.currentPosition

    override val isPlaying: Boolean
        get() = exoPlayer.isPlaying

    override fun seekTo(timeMs: Long) {
        exoPlayer.seekTo(timeMs)
    }

    override fun requestDuration(listener: (Long) -> Unit) {
        // An unknown duration (C.TIME_UNSET, as before the media is prepared) is passed on as 0.
        listener(if (exoPlayer.duration == C.TIME_UNSET) 0 else exoPlayer.duration)
    }

    /**
     * Unknown names fall back to FILL, which is also what gets returned. The 16:9 and 4:3 modes
     * use FIT, so the frame keeps the fixed ratio that applyAspectRatio sets inside the view.
     */
    override fun applyResizeMode(resizeMode: String): String {
        this.resizeMode = resizeMode
        playerView.resizeMode = when (resizeMode) {
            "RESIZE_MODE_FIT", "RESIZE_MODE_16_9", "RESIZE_MODE_FIXED_4_3" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            "RESIZE_MODE_ZOOM" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> {
                this.resizeMode = "RESIZE_MODE_FILL"
                AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
        }
        applyAspectRatio()
        return this.resizeMode
    }

    /** The fixed modes replace the video's own aspect ratio, which the PlayerView sets on each size change. */
    private fun applyAspectRatio() {
        // Example: 1280x720 with square pixels gives 1280 × 1.0 / 720 ≈ 1.78. A height of 0 (no
        // video yet) gives 0, which the frame treats as no ratio.
        val video = exoPlayer.videoSize
        contentFrame?.setAspectRatio(when (resizeMode) {
            "RESIZE_MODE_16_9" -> 16f / 9
            "RESIZE_MODE_FIXED_4_3" -> 4f / 3
            else -> if (video.height == 0) 0f else video.width * video.pixelWidthHeightRatio / video.height
        })
    }

    override fun getResizeMode(): String = resizeMode

    /**
     * The parameter is an id from the audio listener, that is, a group index.
     */
    override fun setAudioTrack(index: Int) {
        selectTrack(C.TRACK_TYPE_AUDIO, index)
    }

    override fun setSpuTrack(id: Int) {
        selectTrack(C.TRACK_TYPE_TEXT, id)
    }

    /** -1 turns the track type off. */
    private fun selectTrack(type: Int, id: Int) {
        // The override picks track 0 of the chosen group and replaces any earlier override of that
        // type. Example: with groups video, audio, text, setSpuTrack(2) enables text and overrides
        // to group 2, setSpuTrack(1) returns without a change, and setSpuTrack(-1) disables text.
        val groups = exoPlayer.currentTracks.groups
        val parameters = exoPlayer.trackSelectionParameters.buildUpon()
        if (id == -1) {
            parameters.setTrackTypeDisabled(type, true)
        } else if (id in groups.indices && groups[id].type == type) {
            parameters.setTrackTypeDisabled(type, false).setOverrideForType(TrackSelectionOverride(groups[id].mediaTrackGroup, 0))
        } else {
            return
        }
        // Assigning new parameters makes the player reselect tracks, and the result comes back
        // through onTracksChanged.
        exoPlayer.trackSelectionParameters = parameters.build()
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
        /** The device's decoders, which ExoPlayer's MediaCodec renderers choose from. */
        fun decoderNames(): Array<String?> = NativeVideoPlayerWrapper.decoderNames()
    }
}
