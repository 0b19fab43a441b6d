/*
 * Wraps HTTP access to a gateway under the /api/v1 prefix of baseUrl, running each request on
 * Dispatchers.IO. get, post and postSlow all go through call, which sends an optional JSON body,
 * reads the response or error body and packs the status and parsed JSON into an ApiResult.
 * download and bytes open their own connections for binary bodies. Every request sends a Bearer
 * Authorization header only when token is non-null, and every connection is disconnected in a
 * finally block. call lets IOException reach the caller, while download and bytes turn it into
 * false or null.
 */
package eu.dorretix.smarthome.data

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Thin client for the gateway REST API (/api/v1) over HttpURLConnection.
 * All calls run on Dispatchers.IO.
 */
class Api(private val baseUrl: String, private val token: String? = null) {

    suspend fun get(path: String): ApiResult = call("GET", path, null)
    /**
     * Because body defaults to an empty object, a plain post still sends "{}" with a JSON content
     * type.
     */
    suspend fun post(path: String, body: JSONObject = JSONObject()): ApiResult = call("POST", path, body)

    /** Like [post] but waits up to [readTimeoutMs] for the response. */
    suspend fun postSlow(path: String, body: JSONObject = JSONObject(), readTimeoutMs: Int = 60000): ApiResult =
        call("POST", path, body, readTimeoutMs)

    /**
     * Stream a response body to [target] through a temporary ".part" file.
     * Returns true when HTTP 200 and the temporary file was renamed to [target].
     */
    suspend fun download(path: String, target: File): Boolean = withContext(Dispatchers.IO) {
        val url = URL(baseUrl.trimEnd('/') + "/api/v1/" + path.trimStart('/'))
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 5000
            conn.readTimeout = 30000
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            // Reading responseCode sends the request, and any status other than 200 returns before
            // the ".part" file is created; finally still disconnects.
            if (conn.responseCode != 200) return@withContext false
            // Writing next to target keeps the partial file in the same directory, so the final
            // rename does not cross directories.
            val tmp = File(target.parentFile, target.name + ".part")
            conn.inputStream.use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            }
            // The rename result is the return value, so a failed rename reports false even after a
            // complete copy.
            tmp.renameTo(target)
        } catch (e: IOException) { false }
        finally { conn.disconnect() }
    }

    /** Fetch a binary response body; null unless HTTP 200. */
    suspend fun bytes(path: String): ByteArray? = withContext(Dispatchers.IO) {
        val url = URL(baseUrl.trimEnd('/') + "/api/v1/" + path.trimStart('/'))
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 5000
            conn.readTimeout = 15000
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            // Any non-200 status yields null, even when the body holds data.
            if (conn.responseCode != 200) return@withContext null
            conn.inputStream.use { it.readBytes() }
        } catch (e: IOException) { null }
        finally { conn.disconnect() }
    }

    /**
     * The default 10 second read timeout covers get and post, while postSlow passes its own value.
     */
    private suspend fun call(method: String, path: String, body: JSONObject?, readTimeoutMs: Int = 10000): ApiResult = withContext(Dispatchers.IO) {
        val url = URL(baseUrl.trimEnd('/') + "/api/v1/" + path.trimStart('/'))
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 5000
            conn.readTimeout = readTimeoutMs
            conn.setRequestProperty("Accept", "application/json")
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // Statuses of 400 and above are read from errorStream, which may be null, hence the
            // safe calls below.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Empty or non-JSON text becomes an empty object, so a 204 with no body gives ok false
            // and error "".
            ApiResult(status, try { JSONObject(text) } catch (e: Exception) { JSONObject() })
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** True when the endpoint answers like an iM gateway; false on any failure. */
        suspend fun isGateway(baseUrl: String): Boolean {
            return try {
                // Unreachable hosts throw from call and are caught below, so only a reply whose
                // product field matches exactly counts.
                Api(baseUrl).get("info").json.optString("product") == "iM Smart Home Gateway"
            } catch (e: Exception) {
                false
            }
        }
    }
}
