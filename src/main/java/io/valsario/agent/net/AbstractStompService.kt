/*
 * Implements StompService for one session at a time, without saying how that session is opened.
 * connect and disconnect drive connectionState through Connecting, Connected, Disconnecting and
 * Disconnected. Subscriptions require an open session. Each subscription turns the frame handler's
 * emissions into a channel-backed Flow of typed pairs whose lifetime is tied to the caller's
 * scope.
 */
package io.valsario.agent.net

import com.fasterxml.jackson.core.type.TypeReference
import io.valsario.agent.model.ConnectionState
import io.valsario.agent.util.Mapper
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import org.springframework.messaging.simp.stomp.StompSession
import org.springframework.messaging.simp.stomp.StompSessionHandler
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter

/**
 * One STOMP session: its state, and subscriptions whose frames are GZIP-compressed JSON of
 * (value, [WsError2]) pairs. Subclasses say how the session is opened.
 */
abstract class AbstractStompService : StompService {
    private val logger = LoggerFactory.getLogger(AbstractStompService::class.java)
    /**
     * Transport errors arrive in a non-suspending handler, so the suspending follow-up is launched
     * here.
     */
    private val transportScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Null whenever no session is open; subscribe refuses to work without one.
     */
    private var session: StompSession? = null

    private val _connectionState = MutableStateFlow(ConnectionState.Disconnected)
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    protected abstract suspend fun openSession(handler: StompSessionHandler): StompSession

    override suspend fun connect() {
        // Whatever happens, connect ends in Connected if a session was opened and in Disconnected
        // otherwise.
        _connectionState.value = ConnectionState.Connecting
        session = try {
            openSession(object : StompSessionHandlerAdapter() {
                override fun handleTransportError(session: StompSession, exception: Throwable) {
                    logger.error("Transport error", exception)
                    // Launched, not called, because the adapter's callback cannot suspend.
                    transportScope.launch { disconnectAfterTransportError() }
                }
            })
        } catch (ex: Exception) {
            logger.error("Failed to connect", ex)
            // Failures to open are logged and leave the state Disconnected, not thrown to the
            // caller.
            null
        }
        _connectionState.value = if (session == null) ConnectionState.Disconnected else ConnectionState.Connected
    }

    override suspend fun disconnect() {
        val session = this.session ?: return
        // The field is cleared before the session closes, so a second disconnect call returns at
        // once.
        this.session = null
        _connectionState.value = ConnectionState.Disconnecting
        try {
            session.disconnect()
        } catch (ex: Exception) {
            logger.warn("Failed to disconnect cleanly", ex)
        }
        // The state reaches Disconnected even when closing the session threw.
        _connectionState.value = ConnectionState.Disconnected
    }

    override suspend fun <T : Any> subscribe(
        scope: CoroutineScope,
        topic: String,
        typeRef: TypeReference<T>
    ): Flow<Pair<T, WsError2>> {
        // Throws IllegalStateException with "Not connected" when no session is open.
        val session = checkNotNull(session) { "Not connected" }
        val types = Mapper.mapper.typeFactory
        // T is erased at runtime, so the full Pair<T, WsError2> type is built from the
        // TypeReference. The anonymous TypeReference below overrides getType to return it.
        val pairType = types.constructParametricType(
            Pair::class.java, types.constructType(typeRef), types.constructType(WsError2::class.java)
        )
        // Has no replay and no buffer: a value emitted while nothing collects is lost, and emit
        // waits for the collector to take it.
        val frames = MutableSharedFlow<Pair<T, WsError2>>()
        // Unlimited, so the collector's send never waits, and the frame handler's emit returns as
        // soon as the value is handed over.
        val items = Channel<Pair<T, WsError2>>(Channel.UNLIMITED)
        // Started undispatched, the collector is subscribed before any frame can arrive, and the
        // channel keeps each item until the caller collects it.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                frames.collect { items.send(it) }
            } finally {
                // Closing the channel when the scope is cancelled ends the caller's collection of
                // the returned flow.
                items.close()
            }
        }
        session.subscribe(topic, ByteArrayFrameHandler(frames, object : TypeReference<Pair<T, WsError2>>() {
            override fun getType(): Type = pairType
        }))
        // Each item goes to one receiver only, so the flow suits a single collector.
        return items.receiveAsFlow()
    }
}
