package ru.dienet.wolfy.tv.appcore.video

/** Listeners that VideoPlayerManager reports to. */
object VideoListeners {
    /**
     * Single-method interfaces, so callers can pass a lambda for each.
     */
    fun interface ErrorListener {
        fun onError(error: String?)
    }

    fun interface ProgressListener {
        /** Gets the duration of the media in milliseconds once it plays. */
        fun onProgress(duration: Int)
    }
}
