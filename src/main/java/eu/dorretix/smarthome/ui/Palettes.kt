/*
 * Keeps a fixed, ordered set of colour palettes and looks them up. Each entry is built by the dark
 * or light helper from a three-colour list and a run of ARGB values. The four marble entries then
 * replace veins through copy. Callers pick a palette by id with byId, which falls back to the
 * first entry. darkOf maps any palette to one whose dark flag is true, as long as that first entry
 * stays dark.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.ui.graphics.Color

/**
 * Built-in palette registry: seven dark and seven light palettes.
 * The first entry is the default.
 */
object Palettes {

    /**
     * The dark palettes come first and the light ones follow, so index 0 is dark_amber. Keep a
     * dark palette at index 0, because darkOf returns Default for light input and would otherwise
     * hand back a light palette. Dark entries pass eleven values after the list and light entries
     * pass eight, so the argument counts of dark and light differ. Only the marble entries call
     * copy, and each sets veins to three translucent colours. In these colours the top byte
     * is alpha, so 0x80D4AF37 is about half opaque. The other entries keep whatever veins
     * their helper gives.
     */
    val all: List<ImPalette> = listOf(

        // ─── Dark palettes ──────────────────────────────────────────
        dark("dark_amber",
            listOf(0xFF1D2531, 0xFF1A1411, 0xFF2A1C12),
            0xFF12100F, 0xFF1C1816, 0x9E181514, 0xFF26211E,
            0xFFE6AD71, 0xFFF6C991, 0xFF1D1A17, 0xFFFFFFFF,
            0xFFD4D4D4, 0xFF8A847F, 0xE60A0A0C, 0xFFFFD88F),

        dark("dark_ocean",
            listOf(0xFF0E2340, 0xFF0A1424, 0xFF0B2A3A),
            0xFF0A1322, 0xFF12203A, 0xA60F1B30, 0xFF182A45,
            0xFF4FB3E8, 0xFF8FD3F7, 0xFF06131F, 0xFFF2F7FF,
            0xFFC9D6E6, 0xFF7A8CA3, 0xE6060D18, 0xFF9FDCFF),

        dark("dark_forest",
            listOf(0xFF12302A, 0xFF0B1A16, 0xFF1A2E1C),
            0xFF0B1713, 0xFF12241D, 0xA60E1E18, 0xFF1A2F26,
            0xFF5FD3A0, 0xFF9BE8C4, 0xFF06170F, 0xFFF1FAF5,
            0xFFCBDDD3, 0xFF7E978A, 0xE6070F0C, 0xFFB8F5D8),

        dark("dark_graphite",
            listOf(0xFF23242B, 0xFF141518, 0xFF221F2C),
            0xFF121316, 0xFF1C1D22, 0xA6181A1F, 0xFF25262D,
            0xFFA99BFF, 0xFFCBC2FF, 0xFF15122B, 0xFFFFFFFF,
            0xFFD6D6DC, 0xFF8B8B95, 0xE60B0B0E, 0xFFDAD3FF),

        dark("dark_bordeaux",
            listOf(0xFF33121D, 0xFF1B0B10, 0xFF331A12),
            0xFF160A0E, 0xFF241216, 0xA61F0F14, 0xFF2E171C,
            0xFFE89A8C, 0xFFF6C1B6, 0xFF22100C, 0xFFFFF7F5,
            0xFFE2CFCB, 0xFF9A7F7A, 0xE60E0608, 0xFFFFD3C8),

        dark("dark_marble_gold",
            listOf(0xFF1B1B1D, 0xFF0D0D0F, 0xFF1A1815),
            0xFF0E0E10, 0xFF19191B, 0x9E141416, 0xFF222224,
            0xFFD4AF37, 0xFFEACB6A, 0xFF17130A, 0xFFFFFFFF,
            0xFFD8D5CF, 0xFF8C887F, 0xE6080809, 0xFFF3DC8A
        ).copy(
            veins = listOf(Color(0x80D4AF37), Color(0x38E9E4DA), Color(0x5CB8932C))
        ),

        dark("dark_marble_grey",
            listOf(0xFF1C1D1F, 0xFF0E0E10, 0xFF19191C),
            0xFF0F0F11, 0xFF1A1A1C, 0x9E151517, 0xFF232325,
            0xFFC9CED4, 0xFFE8EBEE, 0xFF141518, 0xFFFFFFFF,
            0xFFD6D7DA, 0xFF8A8B90, 0xE6080809, 0xFFF2F4F6
        ).copy(
            veins = listOf(Color(0x70D5D8DC), Color(0x3AFFFFFF), Color(0x509A9EA5))
        ),

        // ─── Light palettes ─────────────────────────────────────────
        light("light_sand",
            listOf(0xFFFAF5EC, 0xFFF3EADD, 0xFFEEDFC9),
            0xFFF5EEE3, 0xFFFBF7F1, 0x33735A3C, 0xFFA86F2F,
            0xFFBF8442, 0xFF2A2018, 0xFF5A4D40, 0xFF8C7F72,
            0xF5EDE3D4),

        light("light_sky",
            listOf(0xFFF1F6FC, 0xFFE7EFF9, 0xFFDAE6F4),
            0xFFEAF1F9, 0xFFF5F9FD, 0x33244A78, 0xFF2474BC,
            0xFF3D8FD6, 0xFF13243A, 0xFF3F5470, 0xFF7689A1,
            0xF5DCE7F4),

        light("light_sage",
            listOf(0xFFF1F6F1, 0xFFE7F0E9, 0xFFDAE8DE),
            0xFFEAF2EC, 0xFFF5FAF6, 0x332F5A44, 0xFF2A8460,
            0xFF3C9E77, 0xFF172A21, 0xFF435A4E, 0xFF7A9186,
            0xF5DCE9E0),

        light("light_paper",
            listOf(0xFFFCFCFC, 0xFFF3F3F4, 0xFFEAEBED),
            0xFFF4F4F5, 0xFFFAFAFA, 0x332A2C33, 0xFF0F7F82,
            0xFF22999C, 0xFF1C1D21, 0xFF4A4C55, 0xFF85878F,
            0xF5E6E7EA),

        light("light_rose",
            listOf(0xFFFCF2F4, 0xFFF7E8EB, 0xFFF2DDE2),
            0xFFF8ECEF, 0xFFFDF6F7, 0x33702A44, 0xFFAE3F63,
            0xFFC5577D, 0xFF2E1820, 0xFF5E4550, 0xFF947A84,
            0xF5F0DDE2),

        light("light_marble_gold",
            listOf(0xFFFBFAF7, 0xFFF3F1EC, 0xFFEDEAE3),
            0xFFF4F2EE, 0xFFFDFCFA, 0x33705A2A, 0xFF9C7418,
            0xFFB88D2C, 0xFF24211C, 0xFF56514A, 0xFF8E8880,
            0xF5EBE7DF
        ).copy(
            veins = listOf(Color(0x66B08A3A), Color(0x4A9A9AA2), Color(0x40C9A54F))
        ),

        light("light_marble_grey",
            listOf(0xFFFBFBFB, 0xFFF1F2F3, 0xFFE9EAEC),
            0xFFF2F3F4, 0xFFFCFCFC, 0x333A3E46, 0xFF4A5059,
            0xFF68707B, 0xFF1E2024, 0xFF4E525A, 0xFF8A8E96,
            0xF5E6E7EA
        ).copy(
            veins = listOf(Color(0x5C7C828C), Color(0x40A3A8B0), Color(0x30596069))
        )
    )

    /**
     * Object properties initialise in declaration order, so this must stay below all. If it were
     * declared first, all would still be null when first() runs, and the object would fail to
     * initialise.
     */
    val Default: ImPalette = all.first()

    /**
     * Matching goes through the list in order, so if two entries share an id the earlier one wins.
     * A null or unknown id finds no match unless some palette has that exact id, and the call then
     * returns Default. For example, byId("light_sky") returns the entry at index 8, while
     * byId("x") returns dark_amber.
     */
    fun byId(id: String?): ImPalette = all.firstOrNull { it.id == id } ?: Default

    /** Light palettes fall back to the default dark palette. */
    fun darkOf(p: ImPalette): ImPalette = if (p.dark) p else Default
}
