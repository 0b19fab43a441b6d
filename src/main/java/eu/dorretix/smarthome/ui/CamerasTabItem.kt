/*
 * Renders the tile at position i of cameras in a lazy grid, and remember(i) keeps the same open
 * lambda, which calls CameraLive.open(i), across recompositions.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eu.dorretix.smarthome.data.Camera

internal class CamerasTabItem(private val cameras: List<Camera>, private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) { val cam = cameras[i]
                val onOpen = remember(i) { { CameraLive.open(i) } }
                CameraTile(cam, vm, onOpen)
   }
}
