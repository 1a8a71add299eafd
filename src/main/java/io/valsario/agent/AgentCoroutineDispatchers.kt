/*
 * Groups two coroutine dispatchers, a general one and one for I/O, behind one interface.
 */
package io.valsario.agent

import kotlinx.coroutines.CoroutineDispatcher

interface AgentCoroutineDispatchers {
    val default: CoroutineDispatcher
    val io: CoroutineDispatcher
}
