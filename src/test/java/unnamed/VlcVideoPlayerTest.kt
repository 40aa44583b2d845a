/*
 * Plays generated HLS playlists with the libvlc player under Robolectric, reading states from the
 * log and tracks and durations through Reports. The tests cover several cases. Tracks can be
 * chosen before playing, and audio ids from an earlier list are mapped onto a new one. Resize
 * modes set surface sizes. Pause and resume are checked on ended and live streams. Release is
 * checked through the manager, and so are a released wrapper's position and length.
 */
package unnamed

import android.view.View
import android.widget.FrameLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VlcVideoPlayerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val activity = launch("libvlc")
    private val manager = activity.videoPlayerManager
    private val reports = Reports(manager)

    init {
        manager.selectPlayer("libvlc")
    }

    /** VLC's player is shared by all wrappers, so each test releases it. */
    @After
    fun release() = manager.releasePlayer()

    /** An HLS playlist of 10 s, with its audio tracks in the given order, one subtitle track and 640x480 video. */
    private fun playlist(name: String, vararg audio: String, ended: Boolean = true): String {
        // Without ENDLIST the playlist is live, which pauseStopsALiveStream relies on.
        val file = File(folder.root, name)
        file.writeText("#EXTM3U\n" +
            audio.joinToString("") { "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"$it\",URI=\"$it.m3u8\"\n" } +
            "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Français\",URI=\"fr.m3u8\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x480,AUDIO=\"a\"\n" +
            "#EXTINF:4.0,\na.ts\n#EXTINF:6.0,\nb.ts\n" + (if (ended) "#EXT-X-ENDLIST\n" else ""))
        return file.path
    }

    @Test
    fun playsHlsAndReportsTracksStateAndLengthWithTheTracksChosen() {
        manager.play(playlist("a.m3u8", "English", "Deutsch"))
        // Tracks are chosen before the player has reported any; the assertions show audio 1
        // (Deutsch) and subtitle 2 become active.
        manager.setAudioTrack(1)
        manager.setSubtitleTrack(2)
        idleUntil { 4 in loggedStates() }

        // Names come sorted, each with its own id: Deutsch was declared second, so its id is 1.
        assertEquals(Triple(listOf("Deutsch", "English"), listOf(1, 0), 1), reports.audio)
        assertEquals(Triple(listOf("Français"), listOf(2), 2), reports.subtitles)
        assertEquals(10000, reports.durations.last())
    }

    @Test
    fun audioChosenByAnIdOfTheLastListIsMappedByPlaceInTheListSortedByName() {
        manager.play(playlist("a.m3u8", "English", "Deutsch"))
        idleUntil { reports.audio != null }
        // The second playlist swaps the order. setAudioTrack(1) uses an id from the first list,
        // where 1 was Deutsch, so the active id 0 is Deutsch's id in the new list.
        manager.play(playlist("b.m3u8", "Deutsch", "English"))
        manager.setAudioTrack(1)
        // Waits for the report of the new list, whose ids follow its own order.
        idleUntil { reports.audio!!.second == listOf(0, 1) }

        assertEquals(Triple(listOf("Deutsch", "English"), listOf(0, 1), 0), reports.audio)
    }

    @Test
    fun resizeModesSizeTheSurfacesInTheWindow() {
        manager.play(playlist("a.m3u8", "English"))
        idleUntil { 4 in loggedStates() }
        // A 1920x1080 window for 640x480 video, a 4:3 ratio.
        manager.setSurfaceSize(1920, 1080)
        val surface = activity.findViewById<View>(R.id.videolan_surface_view)!!

        manager.setAspectRatioMode("RESIZE_MODE_FIT")
        // FIT: 4:3 is narrower than 16:9, so the height stays 1080 and the width is 1080 × 4/3 =
        // 1440.
        assertEquals(listOf(1440, 1080), listOf(surface.layoutParams.width, surface.layoutParams.height))
        assertEquals("RESIZE_MODE_FIT", manager.getAspectRatioMode())

        manager.setAspectRatioMode("RESIZE_MODE_ZOOM")
        // ZOOM doubles the fitted size: 2 × 1440 by 2 × 1080.
        assertEquals(listOf(2880, 2160), listOf(surface.layoutParams.width, surface.layoutParams.height))
        assertEquals("RESIZE_MODE_ZOOM", manager.getAspectRatioMode())

        manager.setAspectRatioMode("unknown")
        // An unknown name falls back to FILL, the whole window.
        assertEquals(listOf(1920, 1080), listOf(surface.layoutParams.width, surface.layoutParams.height))
        assertEquals("RESIZE_MODE_FILL", manager.getAspectRatioMode())
    }

    @Test
    fun pauseKeepsThePlaceOfAStreamOfKnownLengthAndResumeGoesOnToTheEnd() {
        manager.play(playlist("a.m3u8", "English"))
        idleUntil { 4 in loggedStates() }
        idleFor(2000)
        manager.pausePlayback()
        val pausedAt = manager.getCurrentPosition()
        idleFor(3000)
        assertFalse(manager.isPlaying())

        manager.startPlayback()
        // Runs the tasks that are due without moving the clock, so startPlayback takes effect
        // before time passes.
        idleFor(0)
        assertTrue(manager.isPlaying())
        // A tolerance of 1 ms allows for rounding of the position.
        assertEquals(pausedAt.toDouble(), manager.getCurrentPosition().toDouble(), 1.0)
        idleFor(1000)
        assertEquals(pausedAt.toDouble() + 1000, manager.getCurrentPosition().toDouble(), 1.0)
        // Moves to 1 ms past the 10 s end: pausedAt + 1000 has already played, so 9001 − pausedAt
        // more reaches 10001.
        idleFor(9001 - pausedAt)
        assertEquals(5, loggedStates().last())
    }

    @Test
    fun pauseStopsALiveStream() {
        manager.play(playlist("live.m3u8", "English", ended = false))
        idleUntil { 4 in loggedStates() }
        idleFor(2000)
        manager.pausePlayback()

        assertFalse(manager.isPlaying())
        // A live stream keeps no place, so the position reads 0.
        assertEquals(0, manager.getCurrentPosition())
    }

    @Test
    fun releaseStopsThePlayerAndShowsTheShutterAndANewSelectionPlaysAgain() {
        manager.play(playlist("a.m3u8", "English"))
        // Released before any state of this play is logged.
        manager.releasePlayer()
        idleFor(1000)

        assertEquals(listOf(1), loggedStates())
        assertFalse(manager.isPlaying())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.shutter)!!.visibility)

        // A new selection builds a fresh player, so the shared player can play again after
        // release.
        manager.selectPlayer("libvlc")
        manager.play(playlist("a.m3u8", "English"))
        idleUntil { 4 in loggedStates() }
    }

    @Test
    fun aReleasedPlayerReportsNoPositionAndNoLength() {
        // Built without the manager, so only this wrapper's own behaviour is checked.
        val player = VlcVideoPlayerWrapper(activity.findViewById(R.id.videolan_surface_view)!!,
            activity.findViewById(R.id.videolan_subtitle_surface_view)!!) {}
        player.play(playlist("a.m3u8", "English"))
        idleFor(1000)
        player.release()
        var length: Long? = null
        // The callback has to run at once, since length is read right after.
        player.requestDuration { length = it }

        assertEquals(0L, player.currentPosition)
        assertEquals(0L, length)
    }
}
