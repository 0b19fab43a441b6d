package eu.dorretix.smarthome.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R

/** The scenes as tiles, in rows as many as fit; a tap asks for confirmation (`sceneAction`). */
@Composable
fun ScenesPage(vm: AppViewModel) {
    val scenes = vm.home.collectAsState().value?.scenes.orEmpty()
    if (scenes.isEmpty()) {
        Text(stringResource(R.string.scenes_empty), Modifier.padding(top = 40.dp), color = ImColors.muted, fontSize = 18.sp)
        return
    }
    val item = remember(scenes) { SceneItem(scenes) }
    BoxWithConstraints {
        val cols = (maxWidth / 220.dp).toInt().coerceAtLeast(1)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            items((scenes.size + cols - 1) / cols) { r ->
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    for (i in r * cols until r * cols + cols) {
                        if (i < scenes.size) Box(Modifier.weight(1f)) { item(this@items, i) } else Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
