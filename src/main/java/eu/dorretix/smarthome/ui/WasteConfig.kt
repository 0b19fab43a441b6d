package eu.dorretix.smarthome.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Einstellungen für die Abfall-Kachel */
object WasteConfig {
    /** Stunde der Abfall-Erinnerung, Default 18 Uhr. */
    var remindHour by mutableIntStateOf(18)
}
