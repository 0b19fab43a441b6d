package eu.dorretix.smarthome.ui

import androidx.compose.ui.graphics.Color

/**
 * Paletta stylu — data, ze kterých se skládá vzhled aplikace.
 *
 * @param id       stabilní identifikátor palety.
 * @param dark     true pro tmavou paletu, false pro světlou.
 * @param gradient barvy gradientu pozadí.
 */
data class ImPalette(
    val id: String,
    val dark: Boolean,
    val gradient: List<Color>,
    // strukturální kontejnery (panel sekce, tlačítka, panely)
    val background: Color,    // hl. pozadí
    val panel: Color,         // obecný panel
    val panelBg: Color,       // hl. panel sekce
    val tile: Color,          // dlaždice tlačítek
    val border: Color,        // orámování panelů / oddělovače
    // role/akcenty
    val accent: Color,        // hlavní barva akce
    val accentLight: Color,   // světlejší varianta akcentu
    val onAccent: Color,      // barva textu na accent pozadí
    val text: Color,          // hlavní text
    val muted: Color,         // sekundární popis
    val dim: Color,           // placeholdery / de-emphasis
    val ink: Color,           // barva textu na dlaždici
    val bar: Color,           // pásy statusu
    val scrim: Color,         // scrim pod přeloženým panelem
    val red: Color,           // chyby
    val green: Color,         // OK
    val orange: Color,        // varování
    val water: Color,
    // barva zvýraznění
    val glow: Color,
    // barvy „žilek“ listu; prázdný seznam, pokud je paleta nemá
    val veins: List<Color> = emptyList(),
)
