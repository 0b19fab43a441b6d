/*
 * Lets a lazy list draw a scene tile by calling this object with its item scope and an index into
 * the wrapped scene list.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eu.dorretix.smarthome.data.Scene

/** Položka seznamu scén: dlaždice pro scénu na daném indexu. */
class SceneItem(private val items: List<Scene>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val scene = items[index]
        // The click lambda is remembered per scene, so it stays the same object while an equal
        // scene stays at this index.
        val onClick = remember(scene) { { sceneAction(scene) } }
        SceneTile(scene.name, scene.icon, onClick = onClick)
    }
}
