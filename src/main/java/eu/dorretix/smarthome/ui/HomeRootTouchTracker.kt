package eu.dorretix.smarthome.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Class-level suspend lambda for detecting the start of a finger touch
 * in `HomeRoot` and recording its time.
 */
internal class HomeRootTouchTracker(
    private val lastTouch: MutableLongState
) {
    suspend fun AwaitPointerEventScope.track() {
        // Initial pass sees the press before child elements handle it, so touches on buttons are
        // recorded too.
        awaitFirstDown(pass = PointerEventPass.Initial)
        lastTouch.longValue = System.currentTimeMillis()
    }
}
