/*
 * Opens the real session over a secure WebSocket. The connection carries the cookies from the HTTP
 * login and any development header, and targets the auth file's host on HttpService.port. Login
 * must succeed first, or the handshake carries no session cookie.
 */
package io.valsario.agent.net

import io.valsario.agent.SettingsService
import kotlinx.coroutines.future.await
import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.context.annotation.Scope
import org.springframework.http.HttpHeaders
import org.springframework.messaging.simp.stomp.StompSession
import org.springframework.messaging.simp.stomp.StompSessionHandler
import org.springframework.stereotype.Component
import org.springframework.web.socket.WebSocketHttpHeaders
import org.springframework.web.socket.client.standard.StandardWebSocketClient
import org.springframework.web.socket.messaging.WebSocketStompClient

/**
 * The STOMP connection to the results server, signed in with the login cookies. A prototype, so
 * that [StompServiceFactory] hands out a fresh one for each connect.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
class StompServiceImpl(
    private val httpService: HttpService,
    private val settingsService: SettingsService,
) : AbstractStompService() {
    override suspend fun openSession(handler: StompSessionHandler): StompSession {
        val client = WebSocketStompClient(StandardWebSocketClient())
        // With this converter set, frame bodies reach the subscription handlers without
        // conversion.
        client.messageConverter = NoopMessageConverter()
        val headers = WebSocketHttpHeaders()
        headers.add(HttpHeaders.COOKIE, httpService.cookiesValue())
        httpService.appendDevHeaderIfNeeded(headers)
        val url = "wss://${settingsService.settings.value.lynxAgentAuthFile?.url}:${HttpService.port}/api/ws"
        // Suspends until the WebSocket handshake and the STOMP session complete. A failure is
        // thrown here and caught in AbstractStompService.connect.
        return client.connect(url, headers, handler).completable().await()
    }
}
