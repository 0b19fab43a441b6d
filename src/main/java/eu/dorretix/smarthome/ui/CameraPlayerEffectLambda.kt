/*
 * Wraps cameraPlayerEffect as a function object for DisposableEffect. Invoke passes the stored
 * player, log label and path, start time, ready and error states, URL list and attempt counter,
 * together with the effect scope, and returns that call's result.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class CameraPlayerEffectLambda(private val player: ExoPlayer, private val label: String, private val path: String, private val started: Long, private val ready: MutableState<Boolean>, private val error: MutableState<Boolean>, private val urls: List<String>, private val attempt: MutableIntState) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(
      scope: DisposableEffectScope
    )  = cameraPlayerEffect(player, label, path, started, ready, error, urls, attempt, scope)
}
