package eu.dorretix.smarthome.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * A 1280×720 image becomes 640×360. Narrower images are left as they are, and undecodable bytes
 * give null.
 */
internal class AppViewModelCameraSnapshot(
    private val bytes: ByteArray,
) {
    // Decodes the snapshot and scales it down to at most 640 px width
    suspend fun run(): ImageBitmap? =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?.let { if (it.width > 640) Bitmap.createScaledBitmap(it, 640, it.height * 640 / it.width, true) else it }
            ?.asImageBitmap()
}
