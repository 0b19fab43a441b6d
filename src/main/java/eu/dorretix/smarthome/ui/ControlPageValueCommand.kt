/*
 * Sends a command plus a value for the bound entity's id to the view model, together with fail.
 */
package eu.dorretix.smarthome.ui

import eu.dorretix.smarthome.data.Entity

internal class ControlPageValueCommand(private val vm: AppViewModel, private val entity: Entity, private val fail: String) : (String, String) -> Unit {

    override fun invoke(cmd: String, v: String) {
        vm.command(entity.id, cmd, v, fail)
    }
}
