package eu.dorretix.smarthome.data

/** Kamera mit allen Qualitätsstufen. */
data class Camera(
    val id: Int,
    val name: String,
    val room: Int?,
    val main: String,        // Hauptstream
    val sub: String,         // Substream
    val hasSnapshot: Boolean,
    /** Alle Qualitätsstufen (leer, wenn keine geliefert werden). */
    val streams: List<CameraStream> = emptyList(),
    val p2p: Boolean = false,
) {
    /** Alle Stufen aufsteigend nach [CameraStream.sortArea]. */
    val bySize: List<CameraStream>
        get() = streams.sortedBy { it.sortArea }
}
