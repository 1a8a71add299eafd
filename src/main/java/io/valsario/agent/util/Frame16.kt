package io.valsario.agent.util

import java.io.OutputStream

/**
 * FinishLynx frames are UTF-16LE: each marker is one two-byte unit, its first byte 1 (frame start),
 * 2 (data start) or 4 (frame end) and its second byte zero.
 */
fun OutputStream.frameStart() = write(byteArrayOf(1, 0))

fun OutputStream.dataStart() = write(byteArrayOf(2, 0))

fun OutputStream.frameEnd() = write(byteArrayOf(4, 0))

fun String.toByteArray16(): ByteArray = toByteArray(Charsets.UTF_16LE)

fun ByteArray.toString16(): String = toString(Charsets.UTF_16LE)
