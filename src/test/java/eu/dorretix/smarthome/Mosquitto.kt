/*
 * Runs a local mosquitto broker process on a free loopback port and publishes single messages to
 * it over a raw socket. Construction writes a config into a temp directory, starts the process,
 * and blocks until the port accepts connections. close stops the process and deletes the
 * directory, so an instance belongs in a use block.
 */
package eu.dorretix.smarthome

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * Debian's mosquitto on 127.0.0.1 with a free port (anonymous clients allowed).
 * `Mosquitto().use { mq -> mq.publish("im/display", "off") }`
 */
class Mosquitto : AutoCloseable {
    /**
     * Binding port 0 yields a free port, which is released at once and then written into
     * mosquitto's config.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    private val dir: File = Files.createTempDirectory("mosquitto").toFile()
    private val process: Process

    init {
        val conf = File(dir, "mosquitto.conf").apply { writeText("listener $port 127.0.0.1\nallow_anonymous true\n") }
        process = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true)
            .redirectOutput(File(dir, "log")).start()
        // Polls every 50 ms for up to 10 s; check throws with the broker log if the process dies
        // or the time runs out.
        val end = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < end) { "mosquitto did not start: ${File(dir, "log").readText()}" }
            Thread.sleep(50)
        }
    }

    /** Publishes [msg] on [topic] as a retained QoS 0 message (MQTT 3.1.1; bodies under 128 bytes). */
    fun publish(topic: String, msg: String) {
        // Writes a string as a two-byte big-endian length followed by its bytes.
        fun ByteArrayOutputStream.str(s: String) = s.toByteArray().let { write(it.size shr 8); write(it.size and 0xFF); write(it) }
        Socket("127.0.0.1", port).use { s ->
            s.soTimeout = 5000
            val out = s.getOutputStream()
            // The body length goes out as a single byte, which is why bodies must stay under 128
            // bytes.
            fun packet(header: Int, body: ByteArray) { out.write(header); out.write(body.size); out.write(body); out.flush() }
            packet(0x10, ByteArrayOutputStream().apply { str("MQTT"); write(4); write(2); write(0); write(30); str("test-pub") }.toByteArray())
            // The fourth byte of the broker's reply must be 0, or check throws before anything is
            // published.
            check(s.getInputStream().readNBytes(4).getOrNull(3)?.toInt() == 0) { "CONNACK refused" }
            packet(0x31, ByteArrayOutputStream().apply { str(topic); write(msg.toByteArray()) }.toByteArray())
            packet(0xE0, ByteArray(0))
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        dir.deleteRecursively()
    }
}
