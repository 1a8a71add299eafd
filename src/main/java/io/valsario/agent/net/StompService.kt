/*
 * Contract for a STOMP connection. Callers watch connection state, connect and disconnect, and
 * subscribe to a topic, getting each message decoded to T and paired with a WsError2.
 */
package io.valsario.agent.net

import com.fasterxml.jackson.core.type.TypeReference
import io.valsario.agent.model.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface StompService {
    val connectionState: StateFlow<ConnectionState>

    suspend fun connect()
    suspend fun disconnect()
    suspend fun <T : Any> subscribe(scope: CoroutineScope, topic: String, typeRef: TypeReference<T>): Flow<Pair<T, WsError2>>
}
