/*
 * Carries a schedule as a read-only map from Long keys to String values.
 */
package io.valsario.agent.model

class FinishLynxScheduleDto(
    val schedule: Map<Long, String>
)
