package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import eu.dorretix.smarthome.data.Entity

/**
 * Grid item for one entity. A click reports the entity's id through onPick.
 */
internal class EntityItem(private val e: Entity, private val onPick: (Int) -> Unit) : Function3<LazyGridItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyGridItemScope,
        composer: Composer,
        changed: Int
    ) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1604488497,
                changed,
                -1,
                "eu.dorretix.smarthome.ui.HomeDevicePicker.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeDevices.kt:348)"
            )
        }
        // Recreate the click handler only when the callback or the entity changes
        composer.startReplaceGroup(215836368)
        // The non-short-circuit or makes both checks run on every pass, so each argument's stored
        // value is always updated.
        val invalid = composer.changed(onPick) or composer.changedInstance(e)
        var onClick = composer.rememberedValue()
        if (invalid || onClick == Composer.Empty) {
            // The handler captures e, so a stale one would report the previous entity's id.
            onClick = { onPick(e.id) }
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        PickerEntity(e, onClick as () -> Unit, composer, Entity.`$stable`)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
