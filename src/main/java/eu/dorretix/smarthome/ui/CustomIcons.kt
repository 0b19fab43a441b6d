package eu.dorretix.smarthome.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.delay

/**
 * Custom-Symbol vom Server, Name im Format „…:<id>[:<variant>]“. Ohne Variante wird das
 * Bild mit [color] getönt, mit Variante unverändert gezeigt. Bei nicht parsbarer id, bis
 * das Bild da ist bzw. bei Fehlschlag wird der Platzhalter „box“ gezeigt.
 *
 * **Retry-Loop:** solange das Bild nicht im Cache ist, wird erneut geladen und danach
 * 30 s gewartet. Der Loop startet bei Tokenwechsel (`generation`) neu; ein Wechsel von
 * id/variant cancelt den alten Loop.
 */
@Composable
fun CustomIcon(
    name: String, color: Color, size: Dp, selected: Boolean, signal: Color, modifier: Modifier
) {
    val parts = name.split(':')
    val id = parts.getOrNull(1)?.toIntOrNull()
    val variant = parts.getOrNull(2) ?: ""
    if (id == null) {
        ImIcon("box", color, size, selected, signal, modifier)
        return
    }
    val gen = CustomIconLoader.generation
    LaunchedEffect(id, variant, gen) {
        while (CustomIconLoader.get("$id:$variant") == null) {
            CustomIconLoader.load(id, variant)
            if (CustomIconLoader.get("$id:$variant") == null) delay(CustomIconLoader.RETRY_MS)
        }
    }
    val bmp = CustomIconLoader.get("$id:$variant")
    if (bmp == null) {
        // Platzhalter im Kachelton gedämpft
        ImIcon("box", color.copy(alpha = 0.35f), size, selected, signal, modifier)
        return
    }
    Image(
        bmp, null, modifier.size(size), contentScale = ContentScale.Fit,
        colorFilter = if (variant.isEmpty()) ColorFilter.tint(color) else null
    )
}
