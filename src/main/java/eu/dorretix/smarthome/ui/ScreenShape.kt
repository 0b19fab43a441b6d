package eu.dorretix.smarthome.ui

import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The current screen orientation, as observable Compose state. */
object ScreenShape {
    /**
     * Stays false until update runs; Compose readers recompose when it changes.
     */
    var portrait by mutableStateOf(false)

    /** Takes the orientation from the given configuration. */
    fun update(c: Configuration) {
        // Square and undefined orientations count as landscape.
        portrait = c.orientation == Configuration.ORIENTATION_PORTRAIT
    }
}
