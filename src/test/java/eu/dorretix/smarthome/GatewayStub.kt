package eu.dorretix.smarthome

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Runs the gateway stand-in (stubs/gateway.py, see its header for paths and test controls) on
 * 127.0.0.1 with a free port. With a [token] the stand-in knows that token from the start (paired).
 * `GatewayStub().use { gw -> gw.pairApp(ctx); ... }`
 */
class GatewayStub(val token: String? = "test-token", extra: List<String> = emptyList()) : AutoCloseable {
    private val process: Process
    val baseUrl: String

    init {
        val cmd = listOf("python3", "stubs/gateway.py", "--port", "0") +
            (if (token != null) listOf("--token", token) else emptyList()) + extra
        process = ProcessBuilder(cmd).directory(File(System.getProperty("basedir") ?: "."))
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // first line is the address; later lines (e.g. phone codes) are drained so the pipe never fills
        val first = CompletableFuture<String>()
        Thread {
            process.inputStream.bufferedReader().forEachLine { first.complete(it) }
            first.completeExceptionally(IllegalStateException("gateway stand-in exited"))
        }.apply { isDaemon = true }.start()
        val line = try { first.get(10, TimeUnit.SECONDS) } catch (e: Exception) { process.destroy(); throw e }
        baseUrl = line.substringAfter("listening on ").trim()
    }

    /** POST /_stub/<action> with [body]; returns the reply. */
    fun control(action: String, body: JSONObject = JSONObject()): JSONObject {
        val conn = URL("$baseUrl/_stub/$action").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
            return JSONObject(stream.bufferedReader().use { it.readText() })
        } finally { conn.disconnect() }
    }

    /** The stand-in's whole state (including its own keys such as `pin` and `items`). */
    fun state(): JSONObject = control("state")

    /** The objects of the state's array [key], such as `entities` or `items`. */
    fun items(key: String): List<JSONObject> = state().getJSONArray(key).let { a -> (0 until a.length()).map(a::getJSONObject) }

    /** The state of entity [id] in the stand-in. */
    fun entity(id: Int): JSONObject = items("entities").first { it.getInt("id") == id }.getJSONObject("state")

    /** Writes baseUrl + token into the app's Store, so that MainActivity starts on Home. */
    fun pairApp(ctx: Context) {
        ctx.getSharedPreferences("im_store", Context.MODE_PRIVATE).edit()
            .putString("base_url", baseUrl).putString("token", token).commit()
    }

    override fun close() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}
