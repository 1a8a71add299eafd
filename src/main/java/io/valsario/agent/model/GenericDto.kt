/*
 * Wraps one nullable, mutable value of any type, null by default, with a readable toString.
 */
package io.valsario.agent.model

open class GenericDto<T>(var data : T? = null) {
    override fun toString(): String = "GenericDto(data=$data)"
}
