/*
 * Stores an interface language tag in private preferences and applies it by building a context
 * whose configuration carries that locale; an empty tag means following the device language. set
 * normalizes and persists the choice, get reads it back, and wrap turns the stored tag into a
 * localized context, also moving the JVM default locale along with it.
 */
package eu.dorretix.smarthome.data

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/** Interface-Sprache der App (unabhängig von der Systemsprache).
 *  Gespeichert in SharedPreferences "im_language" als Sprach-Tag ("de"|"en"|"ru"),
 *  leer = der Sprache des Systems folgen. */
object AppLanguage {
    private const val PREFS = "im_language"
    private const val KEY = "lang"
    val SUPPORTED = setOf("de", "en", "ru")

    fun get(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    /** Liefert true, wenn die Sprache umgestellt wurde; nicht unterstützte
     *  Sprach-Tags werden als "System" (leer) gespeichert. */
    fun set(ctx: Context, lang: String): Boolean {
        // Any tag outside SUPPORTED, for example "fr", becomes "", so an unknown value is stored
        // as following the system.
        val v = if (lang in SUPPORTED) lang else ""
        // An unchanged value returns false before any write or locale change.
        if (v == get(ctx)) return false
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, v).apply()
        if (v.isEmpty()) {
            // "System": den JVM-Default wieder auf die erste Gerätesprache setzen.
            Locale.setDefault(Resources.getSystem().configuration.locales[0])
        }
        return true
    }

    /** Kontext mit der gewählten Locale umhüllen. Ohne Auswahl: der Kontext unverändert. */
    fun wrap(base: Context): Context {
        val tag = get(base)
        if (tag.isBlank()) return base
        val loc = Locale.forLanguageTag(tag)
        // JVM-Default gleich mitnachziehen.
        Locale.setDefault(loc)
        val conf = Configuration(base.resources.configuration).apply { setLocale(loc) }
        return base.createConfigurationContext(conf)
    }
}
