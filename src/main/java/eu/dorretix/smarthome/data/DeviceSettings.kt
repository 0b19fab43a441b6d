package eu.dorretix.smarthome.data

/** Device configuration settings. */
data class DeviceSettings(
    val startZone: Int,
    val screensaver: String,
    val screensaverMinutes: Int,
    val backToHomeSeconds: Int,
    val nightFrom: String,
    val nightUntil: String,
    val widgets: Map<String, Boolean>,
    val chargeEntity: Int = 0,
    val chargeLow: Int = 25,
    val chargeHigh: Int = 95,
    val brightActive: Int = 100,
    val brightDim: Int = 10,
    val brightStep: Int = 10,
    val sleepAfterDim: Int = 60,
    val photoSeconds: Int = 10,
    val showApps: Boolean = false,
    val dimAfter: Int = 0,
    val touchWake: Boolean = false,
    val screenTimeout: Int? = null,
    val kioskPaused: Boolean? = null,
    val homeEntities: List<Int> = emptyList(),
    val language: String = "",
    val theme: String = "",
    val uiScale: Int = 100,
    val pinReset: Long = 0
)
