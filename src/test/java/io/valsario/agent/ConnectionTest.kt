/*
 * Tests the login and connection flow against TestAgent's HTTPS server and in-process STOMP
 * session. They cover login outcomes by status code, retries until connected, stopping on refused
 * credentials, schedule frames, the disabled-integration error, and forgetting credentials.
 */
package io.valsario.agent

import io.valsario.agent.model.ConnectionState
import io.valsario.agent.net.LoginResult
import io.valsario.agent.ui.MainControllerFx
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectionTest {
    private val agent = TestAgent()

    /**
     * Compares against the translated text, so the check holds in whatever language the bundle
     * has.
     */
    private fun logged(key: String) = agent.notify.log.value.contains(MainControllerFx.messages.getString(key))

    @Test
    fun `login outcomes follow the server's answers`() = runBlocking {
        // 200 and 204 both count as success, 403 as invalid credentials, and 500 as worth
        // retrying.
        for ((code, result) in listOf(200 to LoginResult.Success, 204 to LoginResult.Success, 403 to LoginResult.Invalid, 500 to LoginResult.FailedCanRetry)) {
            TestServer.loginCode = code
            assertEquals(result, agent.http.performLogin(), "answer $code")
        }
        TestServer.stop()
        // With the server stopped there is no answer at all, which also counts as retryable.
        assertEquals(LoginResult.FailedCanRetry, agent.http.performLogin(), "no answer")
    }

    @Test
    fun `connect retries until the server lets it in, and stops at invalid credentials`() {
        TestServer.loginCode = 503
        agent.supervisor.connect()
        await("a retry") { logged("not-connect-retry") }
        TestServer.loginCode = 204
        // Switching to 204 during the retry pause lets the next attempt get in.
        await("Connected") { agent.connection.connectionState.value == ConnectionState.Connected }

        TestServer.loginCode = 403
        agent.supervisor.connect()
        await("the warning") { logged("not-invalid-credentials") }
        // Waits a full retry pause so that a wrongly scheduled retry would have had time to
        // reconnect.
        Thread.sleep(FinishLynxSupervisor.retryPauseMillis)
        assertEquals(ConnectionState.Disconnected, agent.connection.connectionState.value)
    }

    @Test
    fun `schedule frames reach the supervisor, and disabled timing integration disconnects`() {
        agent.connect()
        // The frame is the JSON form of the (value, error) pair; send compresses it. The string
        // keys come back as Long, in the order sent.
        agent.stomp.send("""{"first":{"schedule":{"7":"seven","3":"three"}},"second":{}}""")
        await("the schedule") { agent.supervisor.finishLynxScheduleDto != null }
        assertEquals(mapOf(7L to "seven", 3L to "three"), agent.supervisor.finishLynxScheduleDto!!.schedule)

        agent.stomp.send("""{"first":{"schedule":{}},"second":{"code":"ACCESS_DENIED","message":"TIMING_INTEGRATION_DISABLED"}}""")
        await("Disconnected") { agent.connection.connectionState.value == ConnectionState.Disconnected }
        assertTrue(logged("not-integration-disabled"))
        // The error frame leaves the earlier schedule untouched, keys still in order 7, 3.
        assertEquals(listOf(7L, 3L), agent.supervisor.finishLynxScheduleDto!!.schedule.keys.toList())
    }

    @Test
    fun `forgetting the credentials disconnects and purges the cookies`() {
        agent.connect()
        // The controller is built without a view; forgetCredentials touches no FXML control.
        agent.controller().forgetCredentials()
        await("Disconnected") { agent.connection.connectionState.value == ConnectionState.Disconnected }
        assertEquals("", agent.http.cookiesValue())
        assertNull(agent.settings.settings.value.lynxAgentAuthFile)
    }
}
