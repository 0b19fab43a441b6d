package eu.dorretix.smarthome.ui

import androidx.compose.runtime.MutableState
import eu.dorretix.smarthome.data.Room

/**
 * Click handler for one room; it leaves the zone selection unchanged.
 */
internal class RoomSelect(private val room: Room, private val roomState: MutableState<Int?>) : () -> Unit {

    override fun invoke() {
        // Selecting the already selected room clears the selection.
        roomState.value = if (roomState.value == room.id) null else room.id
    }
}
