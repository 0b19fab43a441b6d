package eu.dorretix.smarthome.ui

// Fehlertexte der Alarmanlage: falscher Code, gesperrt, fehlgeschlagen.
internal data class AlarmStrings(
    val wrong: String,
    val locked: String,
    val fail: String
)
