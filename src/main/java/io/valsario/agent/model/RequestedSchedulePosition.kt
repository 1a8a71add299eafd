/*
 * Three relative schedule positions: Next, Previous and Same.
 */
package io.valsario.agent.model

enum class RequestedSchedulePosition {
    Next,
    Previous,
    Same
}
