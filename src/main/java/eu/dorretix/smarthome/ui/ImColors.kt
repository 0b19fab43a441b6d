package eu.dorretix.smarthome.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dostop do barv trenutne palete (palete v Theme.kt). Vse vrednosti se berejo
 * iz [localPalette], zato se ob zamenjavi teme samodejno posodobijo.
 */
object ImColors {
    /**
     * Each getter reads localPalette.current on every access, so it only works inside composition
     * and follows theme changes without caching.
     */
    val Background @Composable get() = localPalette.current.background
    val Panel      @Composable get() = localPalette.current.panel
    val PanelBg    @Composable get() = localPalette.current.panelBg
    val Tile       @Composable get() = localPalette.current.tile
    val Border     @Composable get() = localPalette.current.border

    /**
     * The Gold names map to the palette accent, whatever colour that accent is.
     */
    val Gold       @Composable get() = localPalette.current.accent     // glavni accent
    val GoldLight  @Composable get() = localPalette.current.accentLight
    val OnGold     @Composable get() = localPalette.current.onAccent   // kontrastno besedilo na accentu

    val Text       @Composable get() = localPalette.current.text
    val Muted      @Composable get() = localPalette.current.muted
    val Dim        @Composable get() = localPalette.current.dim
    val Bar        @Composable get() = localPalette.current.bar

    val Scrim      @Composable get() = localPalette.current.scrim

    val Red        @Composable get() = localPalette.current.red
    val Green      @Composable get() = localPalette.current.green
    val Orange     @Composable get() = localPalette.current.orange
    val Water      @Composable get() = localPalette.current.water
    val Glow       @Composable get() = localPalette.current.glow
    val IsDark     @Composable get() = localPalette.current.dark

    /** Mehkejša signalna rdeča: v temni temi svetlejši koral #ff7a7a, v svetli pa [Red] palete. */
    val SoftRed    @Composable get() = when {
        // The dark branch uses this fixed colour instead of the palette's red.
        localPalette.current.dark -> Color(0xFFFF7A7A)
        else -> localPalette.current.red
    }

    /** Nevtralno mastilo ([ImPalette.ink]) z dano prosojnostjo. */
    @Composable fun ink(alpha: Float): Color = localPalette.current.ink.copy(alpha = alpha)

    /**
     * Strukturna senca/ločilnica: v temni temi črna z dano prosojnostjo [alpha],
     * v svetli pa bela s prosojnostjo 1.5×[alpha] + 0.45, omejeno na največ 1.
     */
    @Composable fun shade(alpha: Float): Color = when {
        // In light theme 0.1 becomes 0.6 and 0.2 becomes 0.75. Any alpha from about 0.37 upward is
        // clamped to fully opaque white.
        localPalette.current.dark -> Color.Black.copy(alpha = alpha)
        else -> Color.White.copy(alpha = (alpha * 1.5f + 0.45f).coerceAtMost(1f))
    }
}
