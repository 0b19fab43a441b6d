package eu.dorretix.smarthome.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** Decodes an image file; null when it can't be read. */
private fun decodeBitmap(file: File): ImageBitmap? =
    runCatching { BitmapFactory.decodeFile(file.path)?.asImageBitmap() }.getOrNull()

/** Waits for the first press, then reports the touch. */
private suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.awaitTouch(onTouch: () -> Unit) {
    // By default skips presses another handler already consumed; each call reports a single press.
    awaitFirstDown()
    onTouch()
}
