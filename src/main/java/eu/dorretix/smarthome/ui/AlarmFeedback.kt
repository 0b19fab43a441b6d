package eu.dorretix.smarthome.ui

// Rückmeldung der Alarmanlage: PIN-Fehler, offene Sensoren, ausstehender Vorgang samt
// gewünschtem Code und das Ende einer Code-Sperre.
data class AlarmFeedback(
    val pinError: String? = null,
    val openSensors: List<String> = emptyList(),
    val pending: String? = null,
    val pendingPin: String? = null,
    val lockedUntil: Long = 0L
)
