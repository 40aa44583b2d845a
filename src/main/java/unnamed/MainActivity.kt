/*
 * Hosts the players. onCreate inflates the layout and hands VideoPlayerManager its video views, a
 * state logger and a shutter toggle. It then attaches logging listeners for durations, errors and
 * audio and subtitle tracks. Finally it selects the player type from the intent's extra and plays
 * the intent's data. onDestroy releases the player before the activity goes.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View

/**
 * Plays the intent's data URI with the player named by the extra "player" (native, exoplayer,
 * libvlc or libvlc_mediacodec; exoplayer when there is none) and logs what the player reports.
 */
class MainActivity : Activity() {
    /**
     * Set in onCreate; reading it before then throws. Tests reach the manager through it.
     */
    lateinit var videoPlayerManager: VideoPlayerManager
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The manager's last lambda shows or hides this view.
        val shutter = findViewById<View>(R.id.shutter)!!
        // The state lambda logs "state N", the text that the tests parse back into numbers.
        videoPlayerManager = VideoPlayerManager(
            findViewById(R.id.video_views_container)!!,
            findViewById(R.id.surface_frame_layout)!!,
            findViewById(R.id.exo_player_view)!!,
            findViewById(R.id.videolan_surface_view)!!,
            findViewById(R.id.videolan_subtitle_surface_view)!!,
            { state -> Log.i(TAG, "state $state") }
        ) { visible -> shutter.visibility = if (visible) View.VISIBLE else View.GONE }
        videoPlayerManager.setProgressListener { duration -> Log.i(TAG, "duration $duration") }
        videoPlayerManager.setErrorListener { error -> Log.e(TAG, "error $error") }
        videoPlayerManager.setAudioTrackListener { names, ids, activeId -> Log.i(TAG, "audio tracks $names $ids, active $activeId") }
        videoPlayerManager.setTrackListener { names, ids, activeId -> Log.i(TAG, "subtitle tracks $names $ids, active $activeId") }
        // Falls back to exoplayer when the intent has no player extra.
        videoPlayerManager.selectPlayer(intent.getStringExtra("player") ?: "exoplayer")
        // Plays nothing when the intent has no data.
        intent.dataString?.let { videoPlayerManager.play(it) }
    }

    override fun onDestroy() {
        videoPlayerManager.releasePlayer()
        super.onDestroy()
    }

    companion object {
        const val TAG = "MainActivity"
    }
}
