package eu.dorretix.smarthome.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eu.dorretix.smarthome.data.Scene

// Holds the scene awaiting confirmation; null while no confirmation is shown.
object SceneConfirm {
    /**
     * Snapshot state, so readers recompose on ask and close, which are the only writers.
     */
    var pending by mutableStateOf<Scene?>(null)
        private set

    /**
     * A second ask replaces the pending scene instead of queueing it.
     */
    fun ask(s: Scene) {
        pending = s
    }

    fun close() {
        pending = null
    }
}
