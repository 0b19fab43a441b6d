package eu.dorretix.smarthome.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/** Press-and-hold: tenendo fermo il dito oltre il timeout di long press si entra
 *  in modalità modifica. */
internal suspend fun PointerInputScope.detectLongPress(editing: MutableState<Boolean>) {
    val slop = viewConfiguration.touchSlop
    val timeout = viewConfiguration.longPressTimeoutMillis
    awaitEachGesture {
        // Initial pass with requireUnconsumed=false sees the press before children do, even if a
        // child already consumed it.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val start = System.currentTimeMillis()
        var remaining = timeout - (System.currentTimeMillis() - start)
        // Il deadline resta ancorato a `start` (passo = tempo ancora da consumare):
        // un qualsiasi movimento oltre lo slop prima dello scadere annulla.
        while (remaining > 0) {
            // Null means the timeout elapsed with no event; remaining then drops to ≤ 0 and the
            // loop ends as a long press.
            val ev = withTimeoutOrNull(remaining) { awaitPointerEvent(PointerEventPass.Initial) }
            if (ev != null) {
                val change = ev.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                if (!change.pressed) return@awaitEachGesture // tap / rilascio: non è long press
                if ((change.position - down.position).getDistance() > slop) return@awaitEachGesture
            }
            remaining = timeout - (System.currentTimeMillis() - start)
        }
        // Long press riuscito: entra in modalità modifica.
        editing.value = true
        // Consuma tutti gli eventi finché il dito non viene rilasciato.
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Consuming in the Initial pass keeps children from treating the release as a click;
            // the loop ends only when every pointer is up.
            event.changes.forEach { it.consume() }
            if (event.changes.none { it.pressed }) break
        }
    }
}
