/*
 * Describes one stream quality of a camera and derives a sort key and a display label from its
 * measured size.
 */
package eu.dorretix.smarthome.data

/** Eine Qualitätsstufe einer Kamera. */
data class CameraStream(
    val name: String,
    val width: Int, val height: Int,
    val codec: String, val fps: Int,
    val url: String,
) {
    /** Bildfläche; ungemessene Stufen: "sub" ganz vorn, sonst ganz hinten. */
    val sortArea: Long get() = if (width > 0) width.toLong() * height
        else if (name.contains("sub", true)) 0L
        else Long.MAX_VALUE
    /**
     * For example, 1920, 1080, "H264" and 25 give "1920×1080 · H264 · 25 fps"; when width is 0,
     * only the name is shown.
     */
    val label: String get() = if (width > 0)
        "${width}\u00d7$height" + (if (codec.isNotBlank()) " · $codec" else "") +
            (if (fps > 0) " · $fps fps" else "")
    else name
}
