/*
 * Click handler object that selects its zone by writing the zone's id into the shared zone state.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.runtime.MutableState
import eu.dorretix.smarthome.data.Zone

internal class ZonePickAction(private val zone: Zone, private val zoneState: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        zoneState.value = zone.id
    }
}
