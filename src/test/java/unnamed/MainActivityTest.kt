package unnamed

import android.net.Uri
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Starts the app. Run with -Dmedia=PATH and -Dplayer=TYPE to play a file of your own; the app's log
 * goes to the console.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun playsTheIntentsMediaAndLogsThePlayingState() {
        ShadowLog.stream = System.out
        val player = System.getProperty("player") ?: "exoplayer"
        val media = Uri.fromFile(System.getProperty("media")?.let(::File) ?: writeWav(folder.newFile("a.wav"), 1000))
        if (player == "native") {
            // The shadow MediaPlayer needs media info registered for the source. Here it is 1000
            // ms long and prepared with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.toString()), ShadowMediaPlayer.MediaInfo(1000, 0))
        }

        launch(player, media)

        // The test passes once state 4 (playing) is logged; idleUntil fails after its 300 steps.
        idleUntil { 4 in loggedStates() }
    }
}
