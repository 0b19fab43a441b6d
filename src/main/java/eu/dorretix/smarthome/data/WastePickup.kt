package eu.dorretix.smarthome.data

/** One upcoming waste pickup. */
data class WastePickup(
    val date: String,
    val kind: String,
    val style: String,
    val color: String,
    val days: Int
)
