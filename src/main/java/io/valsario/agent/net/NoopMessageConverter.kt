/*
 * Builds a GenericMessageConverter on a conversion service that says every conversion is possible
 * and returns the source unchanged.
 */
package io.valsario.agent.net

import org.springframework.core.convert.ConversionService
import org.springframework.core.convert.TypeDescriptor
import org.springframework.messaging.converter.GenericMessageConverter

// Type-agnostic converter, does not modify payload.
class NoopMessageConverter : GenericMessageConverter(object : ConversionService {
    override fun canConvert(sourceType: Class<*>?, targetType: Class<*>): Boolean = true
    override fun canConvert(sourceType: TypeDescriptor?, targetType: TypeDescriptor): Boolean = true
    override fun <T : Any?> convert(source: Any?, targetType: Class<T>): T? {
        // Unchecked cast: because of erasure, a type mismatch is not caught here and surfaces
        // later where the caller uses the value.
        return source as T
    }

    override fun convert(source: Any?, sourceType: TypeDescriptor?, targetType: TypeDescriptor): Any? {
        return source
    }
})
