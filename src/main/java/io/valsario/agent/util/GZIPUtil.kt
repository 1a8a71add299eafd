/*
 * Compresses and decompresses whole byte arrays in memory with GZIP; an empty array is returned
 * unchanged in either direction instead of being wrapped in or read as a GZIP stream.
 */
package io.valsario.agent.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object GZIPUtil {
    fun compress(bytes: ByteArray): ByteArray {
        if (bytes.isEmpty()) {
            return bytes
        }
        // The buffer starts at a fifth of the input size and grows if the compressed output is
        // larger.
        val bos = ByteArrayOutputStream(bytes.size / 5)
        GZIPOutputStream(bos).use { gzipOutputStream ->
            gzipOutputStream.write(bytes)
            gzipOutputStream.flush()
        }
        return bos.toByteArray()
    }

    fun decompress(bytes: ByteArray): ByteArray {
        if (bytes.isEmpty()) {
            return bytes
        }
        val bis = ByteArrayInputStream(bytes)
        GZIPInputStream(bis).use { gzip -> return gzip.readAllBytes() }
    }
}
