package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eu.dorretix.smarthome.data.Entity

/**
 * Grid item for one entity. A click reports the entity's id through onPick.
 */
internal class EntityItem(private val e: Entity, private val onPick: (Int) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Recreate the click handler only when the callback or the entity changes
        // The handler captures e, so a stale one would report the previous entity's id.
        val onClick = remember(onPick, e) { { onPick(e.id) } }
        PickerEntity(e, onClick)
    }
}
