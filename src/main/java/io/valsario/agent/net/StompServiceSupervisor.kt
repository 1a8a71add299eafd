/*
 * Presents one StompService backed by an instance from the factory, replaced on each connect and
 * dropped on disconnect, with its connection state copied into this object's own flow. Connect,
 * disconnect and subscribe all run under one mutex, so they never interleave, and subscribe needs
 * a prior connect.
 */
package io.valsario.agent.net

import com.fasterxml.jackson.core.type.TypeReference
import io.valsario.agent.model.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.springframework.context.annotation.Primary
import org.springframework.stereotype.Component

/**
 * Supervises the active [StompService] connection, ensuring single connections.
 */
@Component
@Primary
class StompServiceSupervisor(
    private val stompServiceFactory: StompServiceFactory,
): StompService {

    /**
     * Null before the first connect and after disconnect; each connect replaces it with a new
     * instance.
     */
    private var delegate: StompService? = null
    /**
     * Holds only the state-forwarding coroutine, so cancelling it stops forwarding from a
     * discarded delegate.
     */
    private var scope: CoroutineScope? = null
    private var mutex = Mutex()

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)

    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    override suspend fun <T : Any> subscribe(
        scope: CoroutineScope,
        topic: String,
        typeRef: TypeReference<T>,
    ): Flow<Pair<T, WsError2>> = mutex.withLock {
        // Throws IllegalStateException if connect has not run, or disconnect ran last.
        check(delegate != null)
        delegate!!.subscribe(scope, topic, typeRef)
    }

    /**
     * Connects to STOMP service keeping one single instance regardless the number of invocations.
     */
    override suspend fun connect() = mutex.withLock {
        // Tears down the previous delegate and its forwarder first, so two never coexist.
        delegate?.disconnect()
        scope?.cancel()

        val service = stompServiceFactory.getInstance()
        this.delegate = service
        this.scope = CoroutineScope(Dispatchers.Default)

        scope?.launch {
            // Collecting a StateFlow may skip intermediate states but always ends on the latest.
            service.connectionState.collect {
                _connectionState.emit(it)
            }
        }

        service.connect()
    }

    /**
     * Disconnects from STOMP service and clears it.
     */
    override suspend fun disconnect() = mutex.withLock {
        delegate?.disconnect()
        scope?.cancel()
        this.delegate = null
        this.scope = null
        // The cancelled forwarding may have missed the delegate's last state.
        _connectionState.value = ConnectionState.Disconnected
    }
}
