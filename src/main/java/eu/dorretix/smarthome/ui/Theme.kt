/*
 * Builds the app's visual theme from palettes. The dark() and light() helpers turn raw ARGB longs
 * into ImPalette values. ImTheme shrinks density by a percentage, maps the palette onto a Material
 * 3 colour scheme and publishes the palette through LocalPalette. appBackground, AlwaysDark and
 * Panel read it back from there. The marble background generates vein paths once per draw size
 * from a seeded random and colours them from the palette's veins list.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import eu.dorretix.smarthome.R
import java.util.Random

/**
 * Index 0 feeds red, 1 green, 2 orange and 3 water in dark() and light(), so reordering these
 * lists swaps those roles.
 */
private val DarkStatus = listOf(Color(0xFFE0364D), Color(0xFF35C28B), Color(0xFFF0A03C), Color(0xFF5CC4FF))
private val LightStatus = listOf(Color(0xFFC62839), Color(0xFF1B9466), Color(0xFFC0700E), Color(0xFF1784C4))

/**
 * Being a static local, a change of the provided palette recomposes the whole providing subtree;
 * without an ImTheme above, readers get Palettes.Default.
 */
val LocalPalette = staticCompositionLocalOf { Palettes.Default }

val Geometos = FontFamily(Font(R.font.geometos))

/**
 * Dark palettes fix border, scrim and the status colours, reuse text as ink and take glow as an
 * argument; every Long is read as ARGB by Color(Long).
 */
internal fun dark(
    id: String,
    gradient: List<Long>,
    background: Long,
    panel: Long,
    panelBg: Long,
    tile: Long,
    accent: Long,
    accentLight: Long,
    onAccent: Long,
    text: Long,
    muted: Long,
    dim: Long,
    bar: Long,
    glow: Long
) = ImPalette(
    id = id,
    dark = true,
    gradient = gradient.map { Color(it) },
    background = Color(background),
    panel = Color(panel),
    panelBg = Color(panelBg),
    tile = Color(tile),
    border = Color(0x2EFFFFFF),
    accent = Color(accent),
    accentLight = Color(accentLight),
    onAccent = Color(onAccent),
    text = Color(text),
    muted = Color(muted),
    dim = Color(dim),
    ink = Color(text),
    bar = Color(bar),
    scrim = Color(0x99000000),
    red = DarkStatus[0],
    green = DarkStatus[1],
    orange = DarkStatus[2],
    water = DarkStatus[3],
    glow = Color(glow)
)

/**
 * Light palettes fix panel and onAccent to opaque white and panelBg to translucent white, and
 * reuse text as ink and accentLight as glow.
 */
internal fun light(
    id: String,
    gradient: List<Long>,
    background: Long,
    tile: Long,
    border: Long,
    accent: Long,
    accentLight: Long,
    text: Long,
    muted: Long,
    dim: Long,
    bar: Long
) = ImPalette(
    id = id,
    dark = false,
    gradient = gradient.map { Color(it) },
    background = Color(background),
    panel = Color(0xFFFFFFFF),
    panelBg = Color(0xE6FFFFFF),
    tile = Color(tile),
    border = Color(border),
    accent = Color(accent),
    accentLight = Color(accentLight),
    onAccent = Color(0xFFFFFFFF),
    text = Color(text),
    muted = Color(muted),
    dim = Color(dim),
    ink = Color(text),
    bar = Color(bar),
    scrim = Color(0x66000000),
    red = LightStatus[0],
    green = LightStatus[1],
    orange = LightStatus[2],
    water = LightStatus[3],
    glow = Color(accentLight)
)

@Composable
fun ImTheme(palette: ImPalette = Palettes.Default, scale: Int = 100, content: @Composable () -> Unit) {
    val base = LocalDensity.current
    // The percentage is clamped before dividing: scale 80 gives 0.8, so a density of 2.0 becomes
    // 1.6; 150 clamps to 100, so the UI can shrink but never grow.
    val factor = scale.coerceIn(50, 100) / 100f
    // fontScale is kept, so sp text shrinks with density too, since its pixel size is density
    // times fontScale.
    CompositionLocalProvider(LocalDensity provides Density(base.density * factor, base.fontScale)) {
        ImThemeInner(palette, content)
    }
}

@Composable
private fun ImThemeInner(palette: ImPalette, content: @Composable () -> Unit) {
    // Both branches map the same fields; palette.dark only picks which default scheme supplies the
    // roles left unmapped.
    val scheme = if (palette.dark) {
        darkColorScheme(
            primary = palette.accent,
            onPrimary = palette.onAccent,
            secondary = palette.accentLight,
            background = palette.background,
            onBackground = palette.text,
            surface = palette.panel,
            onSurface = palette.text,
            error = palette.red
        )
    } else {
        lightColorScheme(
            primary = palette.accent,
            onPrimary = palette.onAccent,
            secondary = palette.accentLight,
            background = palette.background,
            onBackground = palette.text,
            surface = palette.panel,
            onSurface = palette.text,
            error = palette.red
        )
    }
    MaterialTheme(colorScheme = scheme) {
        // Content can read both the Material scheme and the full palette, with the default content
        // colour set to the palette's text.
        CompositionLocalProvider(
            LocalPalette provides palette,
            LocalContentColor provides palette.text
        ) { content() }
    }
}

@Composable
fun AlwaysDark(content: @Composable () -> Unit) {
    // No MaterialTheme is re-entered here, so Material components inside keep the outer colour
    // scheme; only LocalPalette readers and LocalContentColor switch to the dark palette.
    val dark = Palettes.darkOf(LocalPalette.current)
    CompositionLocalProvider(
        LocalPalette provides dark,
        LocalContentColor provides dark.text,
        content = content
    )
}

val AppBackground: Brush
    /**
     * A plain gradient brush, without the veins that appBackground() adds.
     */
    @Composable get() = Brush.linearGradient(LocalPalette.current.gradient)

/**
 * The screen background: the palette gradient with subtle mineral fractures
 * (marble veins) running over it. The veins are drawn BEHIND the content by draw modifiers
 * only — no extra composables — so any screen adopts them simply by filling its box with
 * this modifier. When the palette has no vein colours, just the gradient is drawn.
 */
@Composable
fun Modifier.appBackground(): Modifier {
    val palette = LocalPalette.current
    val base = background(Brush.linearGradient(palette.gradient))
    if (palette.veins.isEmpty()) return base
    val veins = palette.veins
    // Keyed on veins, so the lambda is rebuilt only when the vein colours change; drawWithCache
    // reruns its outer block on a size change, so the paths are regenerated per size and reused
    // across frames.
    val draw: CacheDrawScope.() -> DrawResult = remember(veins) {
        {
            val (w, h) = size
            val paths = marblePaths(w, h)
            onDrawBehind {
                // Every path is stroked three times, from wide and faint to a thin full-alpha
                // core, to fake a glow. Widths are pixels, not dp, so they ignore the ImTheme
                // scale. Colours cycle by index: with three vein colours, path 4 uses veins[1].
                paths.forEachIndexed { i, (path, main) ->
                    val color = veins[i % veins.size]
                    drawPath(path, color = color.copy(alpha = color.alpha * 0.22f), style = Stroke(width = if (main) 26f else 12f, cap = StrokeCap.Round))
                    drawPath(path, color = color.copy(alpha = color.alpha * 0.55f), style = Stroke(width = if (main) 6f else 3f, cap = StrokeCap.Round))
                    drawPath(path, color = color, style = Stroke(width = if (main) 1.6f else 0.9f, cap = StrokeCap.Round))
                }
            }
        }
    }
    return base.drawWithCache(draw)
}

/**
 * The layout of the fracture lines is always the same — a seeded random (a fixed seed);
 * only their colour comes from the palette. The layout is measured against the actual size,
 * which every screen has with its own aspect ratio.
 */
private fun marblePaths(w: Float, h: Float): List<Pair<Path, Boolean>> {
    // A fresh generator on each call gives identical paths for identical w and h; every nextFloat
    // consumes the sequence, so adding or reordering a draw reshapes every later vein.
    val rng = Random(20261204L)
    val out = mutableListOf<Pair<Path, Boolean>>()
    // Four main veins span from 10% left of the view to 10% past its right edge, start at heights
    // from -20% to 90% of h, and slope between 0.25 and 0.7.
    repeat(4) {
        veinPath(rng, w, h, out,
            sx = -w * 0.10f, sy = h * (-0.2f + rng.nextFloat() * 1.1f),
            ex = w * 1.10f, tilt = 0.25f + rng.nextFloat() * 0.45f, wob = 0.07f, main = true)
    }
    // Five minor veins start between -10% and 50% of w and end between 50% and 110%; tilt lies in
    // -0.27..0.63. If the start is not left of the end, only a bare moveTo path is added.
    repeat(5) {
        veinPath(rng, w, h, out,
            sx = -w * 0.10f + rng.nextFloat() * w * 0.6f, sy = h * rng.nextFloat(),
            ex = w * (0.5f + rng.nextFloat() * 0.6f), tilt = (rng.nextFloat() - 0.3f) * 0.9f,
            wob = 0.05f, main = false)
    }
    return out
}

private fun veinPath(
    rng: Random, w: Float, h: Float,
    out: MutableList<Pair<Path, Boolean>>, sx: Float, sy: Float, ex: Float,
    tilt: Float, wob: Float, main: Boolean
) {
    val path = Path()
    var x = sx
    var y = sy
    path.moveTo(x, y)
    while (x < ex) {
        // Steps of 8–22% of w mean a 1.2w main vein takes roughly 6 to 15 segments.
        val step = w * (0.08f + rng.nextFloat() * 0.14f)
        val nx = x + step
        // Example: step 100, tilt 0.5, h 1000 and wob 0.07 give a drift of 50 plus up to ±35 of
        // jitter.
        val ny = y + step * tilt + h * (rng.nextFloat() - 0.5f) * wob
        // The control points sit at 35% and 70% of the step, each with its own jitter, so segments
        // bend instead of running straight.
        path.cubicTo(
            x + step * 0.35f, y + h * (rng.nextFloat() - 0.5f) * wob,
            x + step * 0.70f, ny + h * (rng.nextFloat() - 0.5f) * wob,
            nx, ny
        )
        // Only main veins branch, with a 35% chance per segment. Length is 6–18% of w and slope is
        // tilt ±0.8. Branches are added as non-main before their parent, which shifts the colour
        // indices.
        if (main && rng.nextFloat() < 0.35f) {
            val branch = Path()
            branch.moveTo(nx, ny)
            val bl = w * (0.06f + rng.nextFloat() * 0.12f)
            val ba = tilt + (rng.nextFloat() - 0.5f) * 1.6f
            branch.quadraticTo(nx + bl * 0.5f, ny + ba * bl * 0.5f + h * (rng.nextFloat() - 0.5f) * 0.05f, nx + bl, ny + ba * bl)
            out.add(branch to false)
        }
        x = nx
        y = ny
    }
    out.add(path to main)
}

/**
 * Padding comes after background and border, so only the content is inset; fill and border share
 * the 14dp shape and match at the corners.
 */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    borderColor: Color = ImColors.border,
    fillColor: Color = ImColors.panelBg,
    padding: Dp = 18.dp,
    content: @Composable BoxScope.() -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier
            .background(fillColor, shape)
            .border(BorderStroke(1.dp, borderColor), shape)
            .padding(padding),
        content = content
    )
}
