package eu.dorretix.smarthome.ui

import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Lädt benutzerdefinierte Symbole lazy vom Server und cached sie im Speicher,
 * Schlüssel ist „id:variant“.
 *
 * [generation] steigt bei Tokenwechsel; die Icon-Kachel keyt darauf, damit ein
 * fehlgeschlagenes Laden mit dem neuen Token erneut versucht wird.
 */
object CustomIconLoader {
    private val cache = mutableStateMapOf<String, ImageBitmap>()
    private val failed = LinkedHashMap<String, Long>()   // key -> Zeitpunkt des letzten Fehlversuchs
    private val lock = Mutex()

    /** Fehlversuche werden erst nach dieser Zeit wiederholt. */
    const val RETRY_MS = 30_000L

    var generation by mutableIntStateOf(0)
        private set

    private var baseUrl: String? = null
    private var token: String? = null

    fun configure(base: String?, tok: String?) {
        if (base == baseUrl && tok == token) return
        // Nur beim echten Tokenwechsel Cache verwerfen und invalidieren: ändert sich nur
        // die Base bei gleichem Token, bleiben geladene Icons erhalten.
        val sameToken = tok != null && tok == token
        baseUrl = base; token = tok
        failed.clear()
        if (!sameToken) {
            cache.clear()
            generation++
        }
    }

    fun get(key: String): ImageBitmap? = cache[key]

    suspend fun load(id: Int, variant: String) {
        val key = "$id:$variant"
        if (cache.containsKey(key)) return
        // Fehlversuche erst nach Cooldown neu probieren.
        val lastFail = failed[key]
        if (System.currentTimeMillis() - (lastFail ?: 0L) < RETRY_MS) return
        lock.withLock {
            if (cache.containsKey(key)) return
            val base = baseUrl ?: return
            val bmp = withContext(Dispatchers.IO) {
                try {
                    val suffix = if (variant.isEmpty()) "" else "?farbe=$variant"
                    val url = URL("${base.trimEnd('/')}/api/v1/symbol/$id$suffix")
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        connectTimeout = 5000
                        readTimeout = 10000
                        token?.let { setRequestProperty("Authorization", "Bearer $it") }
                    }
                    try {
                        if (conn.responseCode != 200) return@withContext null
                        conn.inputStream.use { st -> BitmapFactory.decodeStream(st)?.asImageBitmap() }
                    } finally {
                        conn.disconnect()
                    }
                } catch (_: Exception) {
                    null
                }
            }
            if (bmp != null) {
                cache[key] = bmp
                failed.remove(key)
            } else {
                failed[key] = System.currentTimeMillis()
            }
        }
    }
}
