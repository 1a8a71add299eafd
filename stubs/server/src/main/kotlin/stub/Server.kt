// The results server stand-in (a host the agent talks to, not part of the agent): login, auth
// refresh, the STOMP endpoint with the meeting's schedule, and result uploads, all checked against
// data.json, which is read anew on each request.
package stub

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.servlet.http.Cookie
import javax.servlet.http.HttpServletResponse
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.server.ServerHttpRequest
import org.springframework.http.server.ServerHttpResponse
import org.springframework.messaging.handler.annotation.DestinationVariable
import org.springframework.messaging.simp.annotation.SubscribeMapping
import org.springframework.messaging.simp.config.MessageBrokerRegistry
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.CookieValue
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.socket.WebSocketHandler
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker
import org.springframework.web.socket.config.annotation.StompEndpointRegistry
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer
import org.springframework.web.socket.server.HandshakeInterceptor

private val log = LoggerFactory.getLogger("stand-in")
private val mapper = ObjectMapper()
private val sessions = ConcurrentHashMap.newKeySet<String>()

private fun data() = mapper.readTree(File("data.json"))

private fun signedIn(cookie: String?) = cookie != null && cookie in sessions

@SpringBootApplication
@EnableWebSocketMessageBroker
class Server : WebSocketMessageBrokerConfigurer {
    override fun configureMessageBroker(registry: MessageBrokerRegistry) {
        registry.setApplicationDestinationPrefixes("/app")
    }

    override fun registerStompEndpoints(registry: StompEndpointRegistry) {
        registry.addEndpoint("/api/ws").addInterceptors(object : HandshakeInterceptor {
            override fun beforeHandshake(
                request: ServerHttpRequest, response: ServerHttpResponse,
                wsHandler: WebSocketHandler, attributes: MutableMap<String, Any>
            ): Boolean {
                val cookies = request.headers[HttpHeaders.COOKIE].orEmpty().flatMap { it.split(";") }
                val ok = cookies.any { signedIn(it.trim().removePrefix("SESSION=")) }
                log.info("STOMP handshake, cookie accepted: {}", ok)
                if (!ok) response.setStatusCode(HttpStatus.FORBIDDEN)
                return ok
            }

            override fun afterHandshake(
                request: ServerHttpRequest, response: ServerHttpResponse,
                wsHandler: WebSocketHandler, exception: Exception?
            ) {}
        })
    }
}

@Controller
class Api {
    @PostMapping("/api/login")
    @ResponseBody
    fun login(@RequestParam deviceid: String, @RequestParam token: String, response: HttpServletResponse) {
        val data = data()
        if (deviceid != data["deviceId"].asText() || token != data["token"].asText()) {
            log.info("Login refused for device {}", deviceid)
            response.status = HttpServletResponse.SC_FORBIDDEN
            return
        }
        val session = UUID.randomUUID().toString()
        sessions += session
        response.addCookie(Cookie("SESSION", session).apply { path = "/" })
        response.status = HttpServletResponse.SC_NO_CONTENT
        log.info("Login of device {}", deviceid)
    }

    @PostMapping("/api/admin/auth/refresh")
    @ResponseBody
    fun refresh(@CookieValue("SESSION", required = false) session: String?, response: HttpServletResponse) {
        response.status = if (signedIn(session)) HttpServletResponse.SC_NO_CONTENT else HttpServletResponse.SC_UNAUTHORIZED
        log.info("Auth refresh: {}", response.status)
    }

    @PostMapping("/api/meetings/{meetingId}/finishlynx/results")
    @ResponseBody
    fun upload(
        @PathVariable meetingId: Long, @RequestParam fileName: String, @RequestBody(required = false) body: ByteArray?,
        @CookieValue("SESSION", required = false) session: String?, response: HttpServletResponse
    ) {
        response.status = when {
            !signedIn(session) -> HttpServletResponse.SC_UNAUTHORIZED
            meetingId != data()["meetingId"].asLong() -> HttpServletResponse.SC_NOT_FOUND
            else -> {
                val bytes = if (body == null || body.isEmpty()) byteArrayOf() else GZIPInputStream(body.inputStream()).readAllBytes()
                val file = File("run/uploads", File(fileName).name)
                file.parentFile.mkdirs()
                file.writeBytes(bytes)
                log.info("Stored {} bytes in {}", bytes.size, file)
                HttpServletResponse.SC_NO_CONTENT
            }
        }
        log.info("Upload of {} for meeting {}: {}", fileName, meetingId, response.status)
    }

    /**
     * The reply to a schedule subscription: GZIP-compressed JSON of the pair (schedule, error).
     */
    @SubscribeMapping("/meetings/{meetingId}/finishlynx/schedule")
    fun schedule(@DestinationVariable meetingId: Long): ByteArray {
        val data = data()
        val enabled = data["timingIntegrationEnabled"].asBoolean()
        val pair = mapper.createObjectNode()
        pair.putObject("first").set<Nothing>("schedule", if (enabled) data["schedule"] else mapper.createObjectNode())
        val error = pair.putObject("second")
        if (!enabled) error.put("code", "ACCESS_DENIED").put("message", "TIMING_INTEGRATION_DISABLED")
        else if (meetingId != data["meetingId"].asLong()) error.put("code", "NOT_FOUND").put("message", "No such meeting")
        log.info("Schedule subscription for meeting {}: {}", meetingId, error)
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(mapper.writeValueAsBytes(pair)) }
        return bytes.toByteArray()
    }
}

fun main(args: Array<String>) {
    runApplication<Server>(*args)
}
