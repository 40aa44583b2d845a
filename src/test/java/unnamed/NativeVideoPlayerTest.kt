/*
 * Runs NativeVideoPlayerWrapper on Robolectric's shadow MediaPlayer, which opens only data sources
 * registered with addMediaInfo. One test checks that a second play replaces the first before it is
 * prepared, so only the second's 2000 ms is reported. The other checks that an unregistered source
 * ends in an error and state 5.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NativeVideoPlayerTest {
    private val manager = launch("native").videoPlayerManager
    private val reports = Reports(manager)

    init {
        manager.selectPlayer("native")
    }

    @Test
    fun ofTwoUrisPlayedInARowOnlyTheLastIsPlayedAfterTheDelay() {
        // MediaInfo takes the duration in milliseconds and a preparation delay, here 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:///first.mp4"), MediaInfo(1000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:///second.mp4"), MediaInfo(2000, 0))
        manager.play("file:///first.mp4")
        manager.play("file:///second.mp4")
        // 1 is from the selection in init, which rebuilds the native player; each play() reports 2 at once.
        assertEquals(listOf(1, 2, 2), loggedStates())

        idleUntil { 4 in loggedStates() }
        assertEquals(listOf(2000), reports.durations)
    }

    @Test
    fun aSourceThatCannotBeOpenedReachesTheErrorListener() {
        manager.play("file:///missing.mp4")

        idleUntil { reports.errors.isNotEmpty() }
        assertEquals(5, loggedStates().last())
    }
}
