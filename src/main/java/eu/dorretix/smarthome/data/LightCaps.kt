package eu.dorretix.smarthome.data

/** Which controls a light card grows — capability flags. */
data class LightCaps(
    val bright: Boolean,
    val colour: Boolean,
    val temp: Boolean,
) {
    /** Whether the card grows a control panel at all. */
    val hasPanel: Boolean get() = bright || colour || temp
}
