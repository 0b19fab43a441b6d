package eu.dorretix.smarthome.ui

import eu.dorretix.smarthome.data.Entity

/**
 * Forwards a command without a value for this entity to the view model.
 */
internal class GridCommand(private val vm: AppViewModel, private val entity: Entity, private val fail: String) : (String) -> Unit {

    override fun invoke(cmd: String) {
        // Command without a value; the value keeps its default.
        vm.command(entity.id, cmd, fail = fail)
    }
}
