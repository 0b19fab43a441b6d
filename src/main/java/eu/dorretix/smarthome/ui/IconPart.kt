package eu.dorretix.smarthome.ui

/** Jeden prvek ikony: řetězec `d` a tři logické příznaky. */
private data class IconPart(
    val d: String,
    val on: Boolean = false,
    val glass: Boolean = false,
    val accent: Boolean = false,
)
