/*
 * Keeps a subscriber connection to an MQTT 3.1.1 broker over a plain socket and hands each
 * received PUBLISH topic and UTF-8 payload to a suspend callback. run connects and sends CONNECT
 * built by connectBody. It waits for CONNACK, sends SUBSCRIBE built by subscribeBody, then polls
 * for packets about once a second. While polling it sends PINGREQ and gives up when the broker
 * stays silent. Any failure closes the socket and reconnects after a delay. writePacket and
 * readPacket do the framing, including the base-128 remaining-length field.
 */
package eu.dorretix.smarthome.data

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Minimaler MQTT-3.1.1-Client auf reinem Java-Socket (QoS 0, kein TLS).
 * Hält eine Dauerverbindung zu den abonnierten Topics und verbindet sich
 * bei Fehlern mit wachsender Wartezeit neu.
 */
class MqttListener(
    private val host: String,
    private val port: Int,
    private val user: String,
    private val pass: String,
    private val topics: List<String>,
    private val clientId: String
) {

    /**
     * Returns only when the coroutine is cancelled. onMessage runs inside the read loop on the IO
     * dispatcher, so a slow callback also delays reading and pinging.
     */
    suspend fun run(onMessage: suspend (topic: String, payload: String) -> Unit) =
        withContext(Dispatchers.IO) {
            // The delay grows 5 s, 10 s, 15 s, then stays at 15 s, and goes back to 5 s once a
            // subscription has been sent.
            var backoffMs = 5_000L
            while (isActive) {
                try {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(host, port), 5000)
                        // The short read timeout makes readPacket return about once a second, so
                        // cancellation, ping timing and silence are checked even when no data
                        // arrives.
                        socket.soTimeout = 1_000
                        socket.tcpNoDelay = true
                        val out = socket.getOutputStream()
                        val input = DataInputStream(socket.getInputStream())

                        out.writePacket(0x10, connectBody())
                        val connack = input.readPacket(10_000) ?: throw IOException("keine Antwort")
                        // The pair holds the fixed header byte and the body; CONNACK type is 0x20
                        // and body byte 1 is the return code, where 0 means accepted.
                        if (connack.first != 0x20 || connack.second.size < 2 || connack.second[1].toInt() != 0) {
                            throw IOException("Anmeldung abgelehnt (${connack.second.getOrNull(1)})")
                        }
                        // 0x82 is SUBSCRIBE with its required flag bits; SUBACK is not awaited and
                        // later falls through the loop unhandled, as only PUBLISH is processed.
                        out.writePacket(0x82, subscribeBody())
                        Log.i(TAG, "verbunden mit $host:$port, Topics $topics")
                        backoffMs = 5_000L

                        // lastRx is refreshed by any packet, PINGRESP included, so pings alone
                        // keep the connection alive.
                        var lastRx = System.currentTimeMillis()
                        var lastPing = lastRx
                        while (isActive) {
                            val packet = input.readPacket(1_000)
                            val now = System.currentTimeMillis()
                            if (packet != null) {
                                lastRx = now
                                // The low nibble holds the flags, so only the upper nibble
                                // identifies the packet type.
                                val type = packet.first and 0xF0
                                if (type == 0x30) {
                                    val body = packet.second
                                    // Big-endian 16-bit length, e.g. bytes 0x00 0x03 give 3.
                                    val topicLen = ((body[0].toInt() and 0xFF) shl 8) or (body[1].toInt() and 0xFF)
                                    val qos = (packet.first shr 1) and 0x03
                                    // QoS 1 and 2 messages carry a 2-byte packet id after the
                                    // topic, e.g. topic "a/b" at QoS 1 gives 2 + 3 + 2 = 7.
                                    val payloadStart = 2 + topicLen + if (qos > 0) 2 else 0
                                    val topic = String(body, 2, topicLen, Charsets.UTF_8)
                                    val payload = String(body, payloadStart, body.size - payloadStart, Charsets.UTF_8)
                                    onMessage(topic, payload)
                                }
                            }
                            if (now - lastPing > PING_INTERVAL_MS) {
                                out.writePacket(0xC0, ByteArray(0))
                                lastPing = now
                            }
                            // 60 × 1500 = 90 000 ms, i.e. 1.5 keepalive periods without any
                            // incoming packet.
                            if (now - lastRx > KEEPALIVE * 1_500L) {
                                throw IOException("Broker antwortet nicht mehr")
                            }
                        }
                    }
                } catch (err: Exception) {
                    // After cancellation the error is not retried and the outer loop ends at once.
                    if (!isActive) break
                    Log.w(TAG, "MQTT: ${err.message} – neuer Versuch in ${backoffMs / 1_000} s")
                    delay(backoffMs)
                    backoffMs = minOf(backoffMs * 2, 15_000L)
                }
            }
        }

    private fun connectBody(): ByteArray {
        val body = ByteArrayOutputStream()
        body.writeStr("MQTT")
        body.write(4)                       // Protokollebene 3.1.1
        // 0xC2 = user name flag 0x80 + password flag 0x40 + clean session 0x02.
        body.write(0xC2)                    // Anmeldedaten + Clean Session
        body.write(0)                       // Keepalive High
        // Only the low byte is written, so this is correct only while KEEPALIVE stays below 256.
        body.write(KEEPALIVE)               // Keepalive Low
        body.writeStr(clientId)
        body.writeStr(user)
        body.writeStr(pass)
        return body.toByteArray()
    }

    private fun subscribeBody(): ByteArray {
        val body = ByteArrayOutputStream()
        // Packet id is always 1, since only one subscription is sent per connection.
        body.write(0); body.write(1)        // Paketkennung
        for (topic in topics) {
            body.writeStr(topic)
            body.write(0)                   // QoS 0
        }
        return body.toByteArray()
    }

    /**
     * Writes a 2-byte big-endian byte count and then the UTF-8 bytes.
     */
    private fun ByteArrayOutputStream.writeStr(s: String) {
        val data = s.toByteArray(Charsets.UTF_8)
        write(data.size shr 8)
        write(data.size and 0xFF)
        write(data)
    }

    private fun OutputStream.writePacket(header: Int, body: ByteArray) {
        val packet = ByteArrayOutputStream()
        packet.write(header)
        var len = body.size
        // Base-128 with a continuation bit, e.g. length 200 gives 72 | 0x80 = 0xC8 then 0x01.
        do {
            var encoded = len % 128
            len /= 128
            if (len > 0) encoded = encoded or 0x80
            packet.write(encoded)
        } while (len > 0)
        packet.write(body)
        write(packet.toByteArray())
        flush()
    }

    /** Liest ein MQTT-Paket oder gibt null zurück, wenn innerhalb von [timeoutMs] nichts kam. */
    private fun DataInputStream.readPacket(timeoutMs: Int): Pair<Int, ByteArray>? {
        // The deadline applies only to the first byte; once a packet starts, the rest is read
        // until complete or the connection closes.
        val deadline = System.currentTimeMillis() + timeoutMs
        var first = -2
        while (first == -2) {
            // -2 marks a socket timeout, distinct from -1 for end of stream.
            first = try { read() } catch (_: SocketTimeoutException) { -2 }
            if (first == -1) throw IOException("Verbindung geschlossen")
            if (first == -2 && System.currentTimeMillis() >= deadline) return null
        }
        var length = 0
        var multiplier = 1
        var byte: Int
        // Decodes the encoding above, e.g. 0xC8 0x01 gives 72 + 1 × 128 = 200.
        do {
            byte = readByteBlocking()
            length += (byte and 0x7F) * multiplier
            if (byte and 0x80 != 0) {
                multiplier *= 128
                // Rejects any length that would need more than four length bytes.
                if (multiplier > 128 * 128 * 128) throw IOException("ungültige Paketlänge")
            }
        } while (byte and 0x80 != 0)
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            // Timeouts count as zero bytes read and the loop retries.
            val n = try { read(body, read, length - read) } catch (_: SocketTimeoutException) { 0 }
            if (n < 0) throw IOException("Verbindung geschlossen")
            read += n
        }
        return first to body
    }

    /**
     * Loops over one-second timeouts until a byte arrives or the stream ends.
     */
    private fun DataInputStream.readByteBlocking(): Int {
        while (true) {
            val b = try { read() } catch (_: SocketTimeoutException) { continue }
            if (b < 0) throw IOException("Verbindung geschlossen")
            return b
        }
    }

    companion object {
        private const val TAG = "ImMqtt"
        private const val KEEPALIVE = 60
        /**
         * 30 000 ms, half the keepalive period.
         */
        private const val PING_INTERVAL_MS = KEEPALIVE * 500L
    }
}
