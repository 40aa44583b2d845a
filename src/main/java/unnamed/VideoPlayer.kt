package unnamed

import ru.dienet.wolfy.tv.appcore.video.listeners.AudioTrackListener
import ru.dienet.wolfy.tv.appcore.video.listeners.SubtitleListener

/**
 * One media player that VideoPlayerManager drives. States are the numbers that every player
 * reports: 1 released, 2 opening or buffering, 3 ready, 4 playing, 5 ended or an error.
 */
interface VideoPlayer {
    fun interface StateListener {
        fun onStateChanged(state: Int)
    }

    val currentPosition: Long
    val isPlaying: Boolean

    fun play(url: String)
    fun pause()
    fun resume()
    fun stop()
    fun release()
    fun seekTo(timeMs: Long)
    /**
     * The duration arrives through a callback; the players shown call it at once.
     */
    fun requestDuration(listener: (Long) -> Unit)

    /** Applies one of the RESIZE_MODE_* names and returns the mode applied. */
    fun applyResizeMode(resizeMode: String): String
    fun getResizeMode(): String

    /**
     * Ids are those the player reported to its track listeners; -1 turns the track type off where
     * the player supports it.
     */
    fun setAudioTrack(index: Int)
    fun setSpuTrack(id: Int)
    fun setErrorListener(listener: (String?) -> Unit)
    fun setOnAudioTrackInfoListener(listener: AudioTrackListener?)
    fun setSubtitleListener(listener: SubtitleListener?)
}
