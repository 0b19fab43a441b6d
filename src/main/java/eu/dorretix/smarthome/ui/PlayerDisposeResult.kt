package eu.dorretix.smarthome.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// Gibt den Player beim Verlassen der Komposition frei.
internal class PlayerDisposeResult(private val player: ExoPlayer, private val listener: CameraPlayerListener) : DisposableEffectResult {
    /**
     * The listener is removed first, then the player released; it cannot be used afterwards.
     */
    override fun dispose() { player.removeListener(listener); player.release() }
}
