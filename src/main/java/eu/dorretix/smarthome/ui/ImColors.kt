package eu.dorretix.smarthome.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dostop do barv trenutne palete (palete v Theme.kt). Vse vrednosti se berejo
 * iz [LocalPalette], zato se ob zamenjavi teme samodejno posodobijo.
 */
object ImColors {
    /**
     * Each getter reads LocalPalette.current on every access, so it only works inside composition
     * and follows theme changes without caching.
     */
    val background @Composable get() = LocalPalette.current.background
    val panel      @Composable get() = LocalPalette.current.panel
    val panelBg    @Composable get() = LocalPalette.current.panelBg
    val tile       @Composable get() = LocalPalette.current.tile
    val border     @Composable get() = LocalPalette.current.border

    /**
     * The Gold names map to the palette accent, whatever colour that accent is.
     */
    val gold       @Composable get() = LocalPalette.current.accent     // glavni accent
    val goldLight  @Composable get() = LocalPalette.current.accentLight
    val onGold     @Composable get() = LocalPalette.current.onAccent   // kontrastno besedilo na accentu

    val text       @Composable get() = LocalPalette.current.text
    val muted      @Composable get() = LocalPalette.current.muted
    val dim        @Composable get() = LocalPalette.current.dim
    val bar        @Composable get() = LocalPalette.current.bar

    val scrim      @Composable get() = LocalPalette.current.scrim

    val red        @Composable get() = LocalPalette.current.red
    val green      @Composable get() = LocalPalette.current.green
    val orange     @Composable get() = LocalPalette.current.orange
    val water      @Composable get() = LocalPalette.current.water
    val glow       @Composable get() = LocalPalette.current.glow
    val isDark     @Composable get() = LocalPalette.current.dark

    /** Mehkejša signalna rdeča: v temni temi svetlejši koral #ff7a7a, v svetli pa [red] palete. */
    val softRed    @Composable get() = when {
        // The dark branch uses this fixed colour instead of the palette's red.
        LocalPalette.current.dark -> Color(0xFFFF7A7A)
        else -> LocalPalette.current.red
    }

    /** Nevtralno mastilo ([ImPalette.ink]) z dano prosojnostjo. */
    @Composable fun ink(alpha: Float): Color = LocalPalette.current.ink.copy(alpha = alpha)

    /**
     * Strukturna senca/ločilnica: v temni temi črna z dano prosojnostjo [alpha],
     * v svetli pa bela s prosojnostjo 1.5×[alpha] + 0.45, omejeno na največ 1.
     */
    @Composable fun shade(alpha: Float): Color = when {
        // In light theme 0.1 becomes 0.6 and 0.2 becomes 0.75. Any alpha from about 0.37 upward is
        // clamped to fully opaque white.
        LocalPalette.current.dark -> Color.Black.copy(alpha = alpha)
        else -> Color.White.copy(alpha = (alpha * 1.5f + 0.45f).coerceAtMost(1f))
    }
}
