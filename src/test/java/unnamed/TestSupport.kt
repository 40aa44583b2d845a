package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Launches MainActivity as the launcher would, with the player type and no media. */
fun launch(player: String, data: Uri? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, Intent().setData(data).putExtra("player", player)).setup().get()

/** The states that MainActivity logged, in order. */
fun loggedStates(): List<Int> =
    ShadowLog.getLogsForTag(MainActivity.TAG).map { it.msg }.filter { it.startsWith("state ") }.map { it.substring(6).toInt() }

/** Moves Android's clock in steps of 100 ms, giving timers their real time, until the condition holds. */
fun idleUntil(condition: () -> Boolean) {
    // 300 steps of 100 ms give up to 30 s of Android time before the test fails.
    repeat(300) {
        if (condition()) return
        // The short real sleep lets work off the main looper advance before the clock moves on.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    fail("timed out; states: ${loggedStates()}")
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Writes a WAV file of silence: 16-bit mono PCM at 8000 Hz. */
fun writeWav(file: File, millis: Int): File {
    // 16-bit mono at 8000 Hz is 16000 bytes per second, which is 16 bytes per ms. For example,
    // 1000 ms gives 16000 bytes.
    val dataSize = 16 * millis
    DataOutputStream(FileOutputStream(file)).use { out ->
        fun int(value: Int) = out.writeInt(Integer.reverseBytes(value))
        fun short(value: Int) = out.writeShort(java.lang.Short.reverseBytes(value.toShort()).toInt())
        // The RIFF size counts what follows it: "WAVE" (4), the fmt chunk (8 + 16) and the data
        // header (8) make 36, plus the samples.
        out.writeBytes("RIFF"); int(36 + dataSize); out.writeBytes("WAVEfmt ")
        // The fmt chunk is 16 bytes: PCM (1), 1 channel, 8000 Hz, 16000 bytes/s, block align 2 and
        // 16 bits per sample.
        int(16); short(1); short(1); int(8000); int(16000); short(2); short(16)
        out.writeBytes("data"); int(dataSize); out.write(ByteArray(dataSize))
    }
    return file
}

/** Hears everything that VideoPlayerManager reports to the listeners that a test hands it. */
class Reports(manager: VideoPlayerManager) {
    val errors = mutableListOf<String?>()
    val durations = mutableListOf<Int>()
    var audio: Triple<List<String>, List<Int>, Int>? = null
    /**
     * Subtitle names and ids may be null, unlike those for audio.
     */
    var subtitles: Triple<List<String>?, List<Int>?, Int>? = null

    init {
        manager.setErrorListener { errors += it }
        manager.setProgressListener { durations += it }
        manager.setAudioTrackListener { names, ids, activeId -> audio = Triple(names, ids, activeId) }
        manager.setTrackListener { names, ids, activeId -> subtitles = Triple(names, ids, activeId) }
    }
}
