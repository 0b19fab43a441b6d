package eu.dorretix.smarthome.data

/** One gallery album with its photo entries. */
data class MediaAlbum(val album: Int, val name: String, val photos: List<Pair<Int, Long>>)
