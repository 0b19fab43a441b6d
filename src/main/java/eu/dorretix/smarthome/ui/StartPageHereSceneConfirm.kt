package eu.dorretix.smarthome.ui

import eu.dorretix.smarthome.data.Scene

/** Scene confirm holder for `StartPage`. */
internal class StartPageHereSceneConfirm(
    private val scene: Scene
) : () -> Unit {
    /**
     * Every call asks about the same scene given at construction.
     */
    override fun invoke() {
        SceneConfirm.ask(scene)
    }
}
