package eu.dorretix.smarthome.ui

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Wraps an upstream [DataSource] and patches the flags byte of the FLV file
 * header (byte offset 4). If that byte declares neither audio (0x04) nor
 * video (0x01), both are set so the extractor looks for both track types.
 */
internal class FlvHeaderFix(private val upstream: DataSource) : DataSource {
    private var position = 0L

    override fun open(dataSpec: DataSpec): Long {
        position = dataSpec.position
        return upstream.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = upstream.read(buffer, offset, length)
        // Patched only in the read whose span covers absolute byte 4; an open that starts past
        // byte 4 never patches.
        if (read > 0 && position <= 4 && position + read > 4) {
            // Example: at position 2, the flags byte is buffer[offset + 2].
            val flagPos = offset + (4 - position).toInt()
            if (buffer[flagPos].toInt() and 5 == 0) {
                buffer[flagPos] = 5
            }
        }
        // End-of-input results are negative and must not advance position.
        if (read > 0) position += read
        return read
    }

    override fun addTransferListener(transferListener: TransferListener) =
        upstream.addTransferListener(transferListener)

    override fun close() = upstream.close()

    override fun getUri() = upstream.uri
}
