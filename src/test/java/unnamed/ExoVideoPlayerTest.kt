/*
 * Drives ExoVideoPlayerWrapper through MainActivity under Robolectric, watching states through the
 * log and durations and errors through Reports. The tests check three things: a WAV file's 1000 ms
 * duration, that unreadable data ends as "media not supported" with state 5, and that reselecting
 * exoplayer keeps the player while another type detaches it.
 */
package unnamed

import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExoVideoPlayerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val activity = launch("exoplayer")
    private val manager = activity.videoPlayerManager
    private val reports = Reports(manager)

    init {
        manager.selectPlayer("exoplayer")
    }

    @Test
    fun playsAWavFileAndReportsItsDuration() {
        manager.play(writeWav(folder.newFile("a.wav"), 1000).path)

        idleUntil { 4 in loggedStates() }
        assertEquals(listOf(1000), reports.durations)
    }

    @Test
    fun aFileOfAnUnrecognisedFormatIsMediaNotSupported() {
        manager.play(folder.newFile("a.bin").apply { writeText("not a media file") }.path)

        idleUntil { reports.errors.isNotEmpty() }
        assertEquals(listOf("media not supported"), reports.errors)
        assertEquals(5, loggedStates().last())
    }

    @Test
    fun selectingExoPlayerAgainKeepsThePlayerAndAnotherTypeReplacesIt() {
        val view = activity.findViewById<PlayerView>(R.id.exo_player_view)!!
        val player = view.player
        manager.selectPlayer("exoplayer")
        assertSame(player, view.player)

        manager.selectPlayer("libvlc")
        assertNull(view.player)
        // Only the release from the switch is logged; neither exoplayer selection reported a
        // state.
        assertEquals(listOf(1), loggedStates())
    }
}
