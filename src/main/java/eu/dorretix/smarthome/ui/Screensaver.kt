/*
 * Draws the kiosk screensaver from the view model's home state and photo list, choosing by the
 * screensaver setting between a black screen, a photo slideshow and a clock. The waste panel is
 * drawn on top in every mode. Each gesture on the screen is reported to DisplayControl.userActive
 * through awaitTouch. Photos are decoded with decodeBitmap on the IO dispatcher, so the main
 * thread never waits on file reads.
 */
package eu.dorretix.smarthome.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.kiosk.DisplayControl
import java.io.File
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Decodes an image file; null when it can't be read. */
internal fun decodeBitmap(file: File): ImageBitmap? =
    runCatching { BitmapFactory.decodeFile(file.path)?.asImageBitmap() }.getOrNull()

/** Waits for the first press, then reports the touch. */
internal suspend fun AwaitPointerEventScope.awaitTouch(onTouch: () -> Unit) {
    // Returns once a pointer goes down; inside awaitEachGesture this reports one touch per
    // gesture, not one per move event.
    awaitFirstDown()
    onTouch()
}

/**
 * The screensaver per settings.screensaver: "photos" (vm.photos, one every photoSeconds; the clock
 * while there are none), "black", else the clock; the waste pickups over it. A touch ends it.
 */
@Composable
fun Screensaver(vm: AppViewModel) {
    val ctx = LocalContext.current
    val home by vm.home.collectAsState()
    val photos by vm.photos.collectAsState()
    // Until home and its settings are loaded, nothing is drawn, not even the black background.
    val s = home?.settings ?: return
    Box(
        Modifier.fillMaxSize().background(Color.Black).testTag("screensaver")
            .pointerInput(Unit) { awaitEachGesture { awaitTouch { DisplayControl.userActive(ctx) } } },
    ) {
        when {
            // Only the black background shows, with the waste panel still over it.
            s.screensaver == "black" -> Unit
            s.screensaver == "photos" && photos.isNotEmpty() -> {
                // The index is never reset. The modulo below keeps it in range when the photo list
                // shrinks: with 3 photos, index 7 shows photo 1.
                val index = remember { mutableIntStateOf(0) }
                LaunchedEffect(photos, s.photoSeconds) {
                    // The effect restarts when photos or photoSeconds change. A photoSeconds of 0
                    // or less still waits 1000 ms per photo.
                    while (true) { delay(s.photoSeconds.coerceAtLeast(1) * 1000L); index.intValue++ }
                }
                val file = photos[index.intValue % photos.size]
                // Decoded off the main thread; the previous photo stays until the next is ready.
                val bitmap by produceState<ImageBitmap?>(null, file) { value = withContext(Dispatchers.IO) { decodeBitmap(file) } }
                // When decoding fails the value is null and no image is drawn. Crop fills the
                // screen and cuts off the overflowing edges.
                bitmap?.let { Image(it, null, Modifier.fillMaxSize().testTag("photo:${file.name}"), contentScale = ContentScale.Crop) }
            }
            else -> {
                val now = rememberNow()
                Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                    // The pattern uses 24-hour time. Day and month names follow the device's
                    // default locale.
                    Text(now.format(DateTimeFormatter.ofPattern("HH:mm")), color = Color.White, fontSize = 140.sp, fontWeight = FontWeight.Light)
                    Text(now.format(DateTimeFormatter.ofPattern("EEEE, d. MMMM")), color = Color.White.copy(alpha = 0.7f), fontSize = 30.sp)
                }
            }
        }
        // This panel is placed after the when, so it is drawn above every mode. A missing waste
        // list becomes an empty one.
        Box(Modifier.align(Alignment.BottomEnd).padding(24.dp)) { WasteSaverPanel(home?.waste.orEmpty()) }
    }
}
