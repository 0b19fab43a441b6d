/*
 * Effect cleanup that frees the sound pool, then restores the alarm volume saved in preferences
 * and clears that saved value.
 */
package eu.dorretix.smarthome.ui

import android.content.SharedPreferences
import android.media.AudioManager
import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class NotificationBeeperDisposable(
    private val scope: DisposableEffectScope,
    private val pool: SoundPool,
    private val prefs: SharedPreferences,
    private val manager: AudioManager,
) : DisposableEffectResult {
    override fun dispose() {
        // Each step has its own runCatching, so a failed pool release still lets the volume be
        // restored.
        runCatching {
            pool.release()
        }
        // Restore the alarm volume that was saved before beeping, then forget it.
        runCatching {
            val saved = prefs.getInt("saved_alarm_volume", -1)
            // The default of -1 means nothing was saved, so the volume is left alone.
            if (saved >= 0) {
                manager.setStreamVolume(AudioManager.STREAM_ALARM, saved, 0)
            }
            prefs.edit().remove("saved_alarm_volume").apply()
        }
    }
}
