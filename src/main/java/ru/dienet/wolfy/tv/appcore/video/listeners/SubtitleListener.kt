package ru.dienet.wolfy.tv.appcore.video.listeners

/** Hears the subtitle tracks of the media, and the selected id. The lists may be null when there are none. */
fun interface SubtitleListener {
    /**
     * When the lists are given, names[i] names the track whose id is ids[i].
     */
    fun onSubtitleTracks(names: List<String>?, ids: List<Int>?, activeId: Int)
}
