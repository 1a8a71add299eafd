/*
 * Describes one event by a Long id, with a nullable file name and payload.
 */
package io.valsario.agent.model

class TimeTronicsEvent(
    val meId: Long,
    val fileName: String?,
    val payload: String?
)
