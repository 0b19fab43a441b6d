package eu.dorretix.smarthome.ui

import androidx.compose.runtime.MutableState

/**
 * Click handler that toggles one control kind in the shared kind state.
 */
internal class KindToggle(
    private val kind: String,
    private val kindState: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        toggle()
    }

    fun toggle() {
        // Selecting the already selected kind clears the selection.
        kindState.value = if (kindState.value == kind) null else kind
    }
}
