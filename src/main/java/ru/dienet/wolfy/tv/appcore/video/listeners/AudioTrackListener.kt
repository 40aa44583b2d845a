package ru.dienet.wolfy.tv.appcore.video.listeners

/** Hears the audio tracks that a player can choose from, and the id of the one it plays. */
fun interface AudioTrackListener {
    /**
     * names and ids are parallel lists of the same length: names[i] names the track with ids[i].
     */
    fun onAudioTracks(names: List<String>, ids: List<Int>, activeId: Int)
}
