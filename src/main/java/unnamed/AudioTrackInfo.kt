package unnamed

/** An audio track of the media: its player id, its name and its place in the list sorted by name. */
class AudioTrackInfo(val id: Int, val name: String?, val index: Int)
