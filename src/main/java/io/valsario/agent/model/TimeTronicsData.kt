/*
 * Groups a list of TimeTronics events into one container.
 */
package io.valsario.agent.model

class TimeTronicsData(
    val events: List<TimeTronicsEvent>
)
