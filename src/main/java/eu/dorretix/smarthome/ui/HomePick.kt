package eu.dorretix.smarthome.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Store osservabile del selettore. */
object HomePick {
    /** Indica se il selettore è aperto. */
    var visible by mutableStateOf(false); private set
    /** Id da escludere dalla selezione; null quando aperto con `open()` senza argomenti. */
    var exclude: Set<Int>? = null; private set
    /** Callback di selezione; null quando aperto con `open()` senza argomenti. */
    var onPick: ((Int) -> Unit)? = null; private set

    /**
     * Drops an earlier caller's callback.
     */
    fun open() { onPick = null; exclude = null; visible = true }
    fun open(exclude: Set<Int>, onPick: (Int) -> Unit) {
        // exclude and onPick are not observable, so they are set before visible for readers that
        // recompose on visible.
        this.exclude = exclude; this.onPick = onPick; visible = true
    }
    fun close() { visible = false; onPick = null; exclude = null }
}
