/*
 * Turns ExoPlayer events into Compose state. The first rendered frame sets ready and clears error,
 * while a playback error clears ready and moves attempt to the next URL. Both events log the
 * milliseconds elapsed since started under the tag ImCam.
 */
package eu.dorretix.smarthome.ui

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

// Fortschritt und Fehler der Wiedergabe melden.
internal class CameraPlayerListener(private val label: String, private val path: String, private val started: Long, private val ready: MutableState<Boolean>, private val error: MutableState<Boolean>, private val urls: List<String>, private val attempt: MutableIntState) : Player.Listener {
    override fun onRenderedFirstFrame() { ready.value = true; error.value = false
       Log.i("ImCam", "$label $path: erstes Bild nach ${System.currentTimeMillis() - started} ms") }
    /**
     * The parameter error shadows the field, so the field is reached through
     * this@CameraPlayerListener. With 3 URLs, errors at attempts 0 and 1 step forward, and an
     * error at attempt 2 sets error.
     */
    override fun onPlayerError(error: PlaybackException) {
       ready.value = false
       Log.w("ImCam", "$label $path: Fehler nach ${System.currentTimeMillis() - started} ms – ${error.errorCodeName}: ${error.cause?.message ?: error.message}")
       // Erst alle Streams der Reihe nach versuchen, erst dann aufgeben
       if (attempt.intValue + 1 < urls.size) attempt.intValue += 1 else this@CameraPlayerListener.error.value = true
    } }
