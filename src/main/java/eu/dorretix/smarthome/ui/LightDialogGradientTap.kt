/*
 * Treats a tap on the gradient as a one-step edit: the tapped x is mapped through at and reported.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectGradientTaps(
    at: (Float) -> Float,
    changeState: State<(Float) -> Unit>,
    doneState: State<() -> Unit>,
) {
    // Change runs before done, so the final value is set before completion is signalled.
    detectTapGestures(onTap = { offset ->
        changeState.value.invoke(at(offset.x))
        doneState.value.invoke()
    })
}
