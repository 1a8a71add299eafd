/*
 * Registers a Spring component that binds the interface to the standard kotlinx
 * Dispatchers.Default and Dispatchers.IO, which the dispatcher properties return.
 */
package io.valsario.agent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.springframework.stereotype.Component

@Component
class DefaultAgentCoroutineDispatchers : AgentCoroutineDispatchers {
    override val default: CoroutineDispatcher = Dispatchers.Default
    override val io: CoroutineDispatcher = Dispatchers.IO
}
