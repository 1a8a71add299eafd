package io.valsario.agent.util

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * The one Jackson mapper of the agent; it knows Kotlin classes and their default values.
 */
object Mapper {
    val mapper: ObjectMapper = jacksonObjectMapper()
}
