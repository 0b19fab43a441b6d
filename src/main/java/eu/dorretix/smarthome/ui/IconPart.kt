/*
 * Draws named line icons from a fixed table of 24×24 SVG path strings, each split into parts with
 * their own style flags. The `dot` helper builds a full circle as two half-circle arcs starting at
 * its left edge; for example, dot(12f, 12f, 8f) starts at (4, 12) and spans 16 units. ImIcon looks
 * a name up, or uses the circle fallback, and parses each part's path once per name. It then
 * scales the canvas so the 24-unit box fills the smaller side and draws the parts in list order.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp

/** Jeden prvek ikony: řetězec `d` a tři logické příznaky. */
internal data class IconPart(
    val d: String,
    val on: Boolean = false,
    val glass: Boolean = false,
    val accent: Boolean = false,
)

// Small circle path around (x, y), for dots and round bodies.
private fun dot(x: Float, y: Float, r: Float) = "M${x - r} ${y}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0"

/**
 * The named icons, 24×24 viewBox. Plain parts are stroked; `glass` parts are filled translucent,
 * `accent` parts are stroked fainter, `on` parts take the signal colour while selected.
 */
private val ICONS: Map<String, List<IconPart>> = mapOf(
    "grid" to listOf(IconPart("M4 4h6v6H4z M14 4h6v6h-6z M4 14h6v6H4z M14 14h6v6h-6z")),
    "sliders" to listOf(
        IconPart("M4 6h9 M17 6h3 M4 12h3 M11 12h9 M4 18h11 M19 18h1"),
        IconPart(dot(15f, 6f, 2f) + dot(9f, 12f, 2f) + dot(17f, 18f, 2f), on = true),
    ),
    "play" to listOf(IconPart("M8 5v14l11-7z"), IconPart("M8 5v14l11-7z", glass = true, on = true)),
    "shield" to listOf(IconPart("M12 3l8 3v6c0 5-3.5 8-8 9c-4.5-1-8-4-8-9V6z"), IconPart("M9 12l2 2l4-4", accent = true)),
    "bell" to listOf(IconPart("M6 16v-5a6 6 0 0 1 12 0v5l2 2H4z M10 20.5a2 2 0 0 0 4 0")),
    "apps" to listOf(IconPart("M5 5h3v3H5z M10.5 5h3v3h-3z M16 5h3v3h-3z M5 10.5h3v3H5z M10.5 10.5h3v3h-3z M16 10.5h3v3h-3z M5 16h3v3H5z M10.5 16h3v3h-3z M16 16h3v3h-3z")),
    "lock" to listOf(IconPart("M5 11h14v10H5z M8 11V8a4 4 0 0 1 8 0v3"), IconPart("M12 15v2", accent = true)),
    "check" to listOf(IconPart("M5 12l5 5L19 7")),
    "alert" to listOf(IconPart("M12 3L2 20h20z"), IconPart("M12 10v4 M12 17v0.5")),
    "trash" to listOf(IconPart("M4 7h16 M9 7V4h6v3 M6 7l1 13h10l1-13"), IconPart("M10 11v6 M14 11v6", accent = true)),
    "wifi" to listOf(IconPart("M2 9a14 14 0 0 1 20 0 M5 12.5a10 10 0 0 1 14 0 M8.5 16a5 5 0 0 1 7 0 M12 19.5v0.5")),
    "close" to listOf(IconPart("M6 6l12 12 M18 6L6 18")),
    "sun" to listOf(
        IconPart(dot(12f, 12f, 4f)),
        IconPart("M12 2v2 M12 20v2 M2 12h2 M20 12h2 M4.9 4.9l1.4 1.4 M17.7 17.7l1.4 1.4 M4.9 19.1l1.4-1.4 M17.7 6.3l1.4-1.4", on = true),
    ),
    "palette" to listOf(
        IconPart("M12 3a9 9 0 1 0 0 18c1.5 0 2-1 2-2s-1-1.5-1-2.5s1-1.5 2-1.5h2a4 4 0 0 0 4-4c0-4.5-4-8-9-8z"),
        IconPart(dot(7.5f, 11f, 1f) + dot(10f, 7f, 1f) + dot(15f, 7.5f, 1f), accent = true),
    ),
    "grip" to listOf(IconPart("M9 5v2 M15 5v2 M9 11v2 M15 11v2 M9 17v2 M15 17v2")),
    "unlink" to listOf(
        IconPart("M10.5 7.5l1.8-1.8a3.5 3.5 0 0 1 5 5l-1.8 1.8 M13.5 16.5l-1.8 1.8a3.5 3.5 0 0 1-5-5l1.8-1.8"),
        IconPart("M4 4l3 3 M20 20l-3-3", accent = true),
    ),
    "backspace" to listOf(IconPart("M9 5h11v14H9l-6-7z"), IconPart("M12 9l6 6 M18 9l-6 6")),
    "box" to listOf(IconPart("M4 7l8-4l8 4v10l-8 4l-8-4z M4 7l8 4l8-4 M12 11v10")),
    "bulb" to listOf(
        IconPart("M12 3a6 6 0 0 0-4 10.5c.8.8 1 1.5 1 2.5h6c0-1 .2-1.7 1-2.5A6 6 0 0 0 12 3z", glass = true, on = true),
        IconPart("M12 3a6 6 0 0 0-4 10.5c.8.8 1 1.5 1 2.5h6c0-1 .2-1.7 1-2.5A6 6 0 0 0 12 3z M9 19h6 M10 21.5h4"),
    ),
    "camera" to listOf(IconPart("M3 7h4l2-3h6l2 3h4v12H3z"), IconPart(dot(12f, 13f, 3.5f)), IconPart(dot(12f, 13f, 3.5f), glass = true)),
    "drop" to listOf(IconPart("M12 3c3 4 6 7.5 6 11a6 6 0 0 1-12 0c0-3.5 3-7 6-11z"), IconPart("M12 3c3 4 6 7.5 6 11a6 6 0 0 1-12 0c0-3.5 3-7 6-11z", glass = true)),
    "fire" to listOf(IconPart("M12 3c1 4 5 6 5 11a5 5 0 0 1-10 0c0-3 2-4 2-7c1.5 1 2.5 2 3 4c.5-3 0-5 0-8z"), IconPart("M12 3c1 4 5 6 5 11a5 5 0 0 1-10 0c0-3 2-4 2-7c1.5 1 2.5 2 3 4c.5-3 0-5 0-8z", glass = true, on = true)),
    "plus" to listOf(IconPart("M12 5v14 M5 12h14")),
    "minus" to listOf(IconPart("M5 12h14")),
    "back" to listOf(IconPart("M15 5l-7 7l7 7")),
    "next" to listOf(IconPart("M9 5l7 7l-7 7")),
    "refresh" to listOf(IconPart("M20 12a8 8 0 1 1-2.3-5.7 M20 4v5h-5")),
    "power" to listOf(IconPart("M12 3v9", on = true), IconPart("M7 6.5a7.5 7.5 0 1 0 10 0")),
    "home" to listOf(IconPart("M3 11l9-7l9 7 M5 10v10h5v-6h4v6h5V10")),
    "moon" to listOf(IconPart("M20 14.5A8 8 0 1 1 9.5 4a6.5 6.5 0 0 0 10.5 10.5z")),
    "cloud" to listOf(IconPart("M7 18a4 4 0 0 1-.5-8a6 6 0 0 1 11.5 1.5a3.3 3.3 0 0 1-.5 6.5z")),
    "battery" to listOf(IconPart("M3 8h16v8H3z M21 11v2"), IconPart("M5 10h8v4H5z", glass = true, on = true)),
    "plug" to listOf(IconPart("M9 3v5 M15 3v5 M6 8h12v3a6 6 0 0 1-12 0z M12 17v4"), IconPart("M6 8h12v3a6 6 0 0 1-12 0z", glass = true, on = true)),
)

// Unknown names: a plain circle.
private val FALLBACK = listOf(IconPart(dot(12f, 12f, 8f)))

/**
 * Draws a named icon from [ICONS]; names like `…:<id>[:<variant>]` go to [CustomIcon]
 * (server symbols).
 */
@Composable
fun ImIcon(
    name: String,
    tint: Color,
    size: Dp,
    selected: Boolean = false,
    signal: Color = ImColors.goldLight,
    modifier: Modifier = Modifier,
) {
    // Any colon at all sends the name to CustomIcon, so a name such as "bulb:2" never reaches the
    // table. No key in ICONS contains a colon.
    if (':' in name) {
        // The early return is needed; without it the table lookup and Canvas below would also run
        // and draw the fallback circle.
        CustomIcon(name, tint, size, selected, signal, modifier)
        return
    }
    // The parsed paths depend only on the name, so they are keyed on the name alone. Changes to
    // tint, size or selection reuse them without parsing again.
    val parts = remember(name) {
        (ICONS[name] ?: FALLBACK).map { it to PathParser().parsePathString(it.d).toPath() }
    }
    Canvas(modifier.size(size)) {
        // Pivot zero scales from the top-left corner. For example, a 72 px canvas gives a factor
        // of 3, so the point (20, 20) lands at (60, 60). The 1.8 stroke width is in viewBox units,
        // so it becomes 5.4 px.
        scale(this.size.minDimension / 24f, pivot = Offset.Zero) {
            // Later parts paint over earlier ones. The bulb's glass fill comes first so its
            // outline sits on top, while the camera's glass circle is drawn over its stroked lens.
            for ((p, path) in parts) {
                // The signal colour needs both the part's `on` flag and `selected`; in every other
                // case the part uses the tint.
                val c = if (p.on && selected) signal else tint
                // Glass is tested first, so a part marked both glass and accent is filled and
                // never stroked.
                when {
                    // The alpha is multiplied rather than replaced, so a tint with alpha 0.8 fills
                    // at 0.2. Glass parts draw no outline of their own. Icons such as play, drop
                    // and fire repeat the same path as a plain part to get one. Accent strokes
                    // follow the same rule at 0.6, so full alpha becomes 0.6.
                    p.glass -> drawPath(path, c.copy(alpha = c.alpha * 0.25f))
                    else -> drawPath(
                        path, if (p.accent) c.copy(alpha = c.alpha * 0.6f) else c,
                        style = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
        }
    }
}
