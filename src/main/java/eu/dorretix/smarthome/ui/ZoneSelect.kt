/*
 * Selects the bound zone's id. Unlike the room and kind toggles, choosing the current zone again
 * keeps it selected, and the room is still cleared.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import eu.dorretix.smarthome.data.Zone

internal class ZoneSelect(private val zone: Zone, private val zoneState: MutableIntState, private val roomState: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        zoneState.intValue = zone.id
        // A new zone resets the room selection.
        roomState.value = null
    }
}
