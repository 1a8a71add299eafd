/*
 * Test support. await polls a condition, newHome creates a fresh user home, and TestServer stands
 * in for the results server over HTTPS with a self-signed certificate made at startup.
 * LocalStompService opens a session inside the process that records the subscription's frame
 * handler so tests can push frames. TestAgent wires the services by hand as Spring would, calls
 * the supervisor's init itself, and resets the shared server state for each new agent.
 */
package io.valsario.agent

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.valsario.agent.io.SerialIntegration
import io.valsario.agent.model.ConnectionState
import io.valsario.agent.model.LynxAgentAuthFile
import io.valsario.agent.net.AbstractStompService
import io.valsario.agent.net.HttpService
import io.valsario.agent.net.StompServiceFactory
import io.valsario.agent.net.StompServiceSupervisor
import io.valsario.agent.ui.MainControllerFx
import io.valsario.agent.ui.NotifyService
import io.valsario.agent.util.GZIPUtil
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.springframework.messaging.simp.stomp.StompFrameHandler
import org.springframework.messaging.simp.stomp.StompHeaders
import org.springframework.messaging.simp.stomp.StompSession
import org.springframework.messaging.simp.stomp.StompSessionHandler

/**
 * Polls every 50 ms and throws IllegalStateException after 15 s, naming what it waited for.
 */
fun await(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/**
 * user.home is a JVM-wide property, so the newest home applies to every settings service created
 * after it.
 */
fun newHome(): Path = Files.createTempDirectory("home").also { System.setProperty("user.home", it.toString()) }

/**
 * The results server on https://localhost:443, with a certificate made for the test run that the
 * agent's HTTP client trusts.
 */
object TestServer {
    class Upload(val uri: String, val cookie: String?, val body: ByteArray)

    /**
     * Volatile because the server's handler threads read it while the tests change it.
     */
    @Volatile var loginCode = 204
    /**
     * Shared by all tests; TestAgent clears it, and tests take uploads from it with poll.
     */
    val uploads = LinkedBlockingQueue<Upload>()
    private var server: HttpsServer? = null
    private val tls: SSLContext

    init {
        // keytool makes a self-signed RSA key for localhost, valid two days, in a PKCS12 store
        // with a fixed password.
        val store = Files.createTempDirectory("tls").resolve("localhost.p12")
        ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "localhost",
            "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit"
        ).inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.toFile().inputStream().use { load(it, "changeit".toCharArray()) } }
        val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
        // The trust store holds the same key, so the self-signed certificate is trusted.
        val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        tls = SSLContext.getInstance("TLS").apply { init(km.keyManagers, tm.trustManagers, null) }
        // Becomes the JVM's default context, so clients built on the default trust this server.
        SSLContext.setDefault(tls)
    }

    fun start() {
        // Calling start again while the server runs does nothing, so each TestAgent can call it.
        if (server != null) return
        // Binds the loopback address on HttpService.port, the same port the agent builds its URLs
        // with.
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), HttpService.port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/api/login") { ex ->
                ex.responseHeaders.add("Set-Cookie", "SESSION=test; Path=/")
                // Answers every login with the session cookie and the current loginCode, with no
                // body.
                ex.sendResponseHeaders(loginCode, -1)
                ex.close()
            }
            createContext("/api/meetings/") { ex ->
                uploads.add(Upload(ex.requestURI.toString(), ex.requestHeaders.getFirst("Cookie"), GZIPUtil.decompress(ex.requestBody.readAllBytes())))
                ex.sendResponseHeaders(204, -1)
                ex.close()
            }
            start()
        }
    }

    fun stop() {
        // A delay of 0 stops the server at once; a later start creates a new one.
        server?.stop(0)
        server = null
    }
}

/**
 * A STOMP session that stays in the process: the test hands the subscription its frames as the
 * server would send them.
 */
class LocalStompService : AbstractStompService() {
    /**
     * Volatile because the session records the handler on a coroutine thread and send reads it on
     * the test thread.
     */
    @Volatile private var handler: StompFrameHandler? = null

    /**
     * Each StompSession method call returns null; subscribe also keeps its frame handler, the
     * second argument.
     */
    override suspend fun openSession(handler: StompSessionHandler): StompSession =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StompSession::class.java)) { _, method, args ->
            if (method.name == "subscribe") this.handler = args[1] as StompFrameHandler
            null
        } as StompSession

    fun send(json: String) {
        // Waits for the subscription, since the supervisor subscribes only after connecting.
        await("a subscription") { handler != null }
        // Frames are compressed, as subscribers expect them from the server.
        handler!!.handleFrame(StompHeaders(), GZIPUtil.compress(json.toByteArray()))
    }
}

/**
 * The agent's parts joined as the program joins them, in a home folder of their own, with the
 * server above and a local STOMP session.
 */
class TestAgent {
    /**
     * Also makes sure the test server is running.
     */
    val home = newHome().also { TestServer.start() }
    val settings = SettingsService()
    val notify = NotifyService(settings)
    val http = HttpService(settings)
    val stomp = LocalStompService()
    /**
     * The factory always returns the same LocalStompService, so the test keeps hold of the session
     * the agent uses.
     */
    val connection = StompServiceSupervisor(object : StompServiceFactory() {
        override fun getInstance() = stomp
    })
    val supervisor = FinishLynxSupervisor(DefaultAgentCoroutineDispatchers(), settings, http, connection, notify).apply { init() }

    init {
        // The server object is shared, so each agent resets the login answer and the upload queue.
        TestServer.loginCode = 204
        TestServer.uploads.clear()
        settings.updateSettings {
            it.copy(lynxAgentAuthFile = LynxAgentAuthFile("localhost", "token", "device", "timing@example.org", 42, "Meet"))
        }
    }

    /**
     * A controller without a loaded view, for handlers that touch no FXML control.
     */
    fun controller() = MainControllerFx(settings, supervisor, connection, http, notify, SerialIntegration(supervisor, settings))

    fun connect() {
        supervisor.connect()
        // Returns only once the agent is connected, so a test can send frames right away.
        await("Connected") { connection.connectionState.value == ConnectionState.Connected }
    }
}
