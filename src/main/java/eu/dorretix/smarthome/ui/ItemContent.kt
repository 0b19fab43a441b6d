package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import eu.dorretix.smarthome.data.Zone
import kotlin.jvm.internal.Lambda

/**
 * Renders the zone chip at one index of items. It is selected when its id equals the shared zone
 * state.
 */
public class ItemContent(private val items: List<Zone>, private val zoneState: MutableState<Int>) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Mark which arguments changed since the last composition
        var dirty = changed
        // Only arguments whose change state the caller left unknown are compared. Flags the caller
        // already set are kept.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips when neither scope nor index changed and the composer allows skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // The index must lie within items, or this throws.
        val zone = items[index]
        composer.startReplaceGroup(-107250446)
        val name = zone.name
        val selected = zoneState.value == zone.id
        composer.startReplaceGroup(966372656)
        // The handler captures the zone, so it is rebuilt when a different zone occupies this
        // slot.
        val zoneChanged = composer.changed(zone)
        var onClick = composer.rememberedValue()
        if (zoneChanged || onClick == Composer.Empty) {
            onClick = ZonePickAction(zone, zoneState)
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        PickerChip(name, selected, onClick as () -> Unit, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
