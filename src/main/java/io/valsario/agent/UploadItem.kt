/*
 * Carries one upload's meeting id, path and raw bytes.
 */
package io.valsario.agent

class UploadItem(val meetingId: Long, val path: String, val bytes: ByteArray) {
}
