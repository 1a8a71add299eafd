/*
 * Keeps the agent signed in to the results server and uploads results. init watches the settings
 * and calls connect whenever a new auth file becomes usable; it also starts one loop that drains
 * the upload queue. connect replaces any earlier attempt, retries login and the STOMP connection
 * until they succeed or the credentials are refused, then refreshes the login while connected and
 * stores each schedule the server sends. connectJob is shared by connect and disconnect. The
 * serial side reads finishLynxScheduleDto and feeds enqueueLifUpdate.
 */
package io.valsario.agent

import com.fasterxml.jackson.core.type.TypeReference
import io.valsario.agent.model.ConnectionState
import io.valsario.agent.model.FinishLynxScheduleDto
import io.valsario.agent.net.HttpService
import io.valsario.agent.net.LoginResult
import io.valsario.agent.net.StompService
import io.valsario.agent.net.TIMING_INTEGRATION_DISABLED
import io.valsario.agent.ui.MainControllerFx
import io.valsario.agent.ui.NotificationType
import io.valsario.agent.ui.NotifyService
import io.valsario.agent.util.GZIPUtil
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.text.MessageFormat
import javax.annotation.PostConstruct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

/**
 * Signs in to the results server, keeps the STOMP connection and the meeting's schedule, and
 * uploads results one at a time.
 */
@Component
class FinishLynxSupervisor(
    private val dispatchers: AgentCoroutineDispatchers,
    private val settingsService: SettingsService,
    private val httpService: HttpService,
    private val stompService: StompService,
    private val notifyService: NotifyService,
) {
    companion object {
        private val log = LoggerFactory.getLogger(FinishLynxSupervisor::class.java)
        /**
         * The wait after each failed login or connection attempt before the next one; the tests
         * also wait this long to prove no retry followed.
         */
        const val retryPauseMillis = 5_000L
        /**
         * Five minutes between login refreshes while the connection stays up.
         */
        const val refreshIntervalMillis = 300_000L
    }

    /**
     * A SupervisorJob keeps a failing child, such as one connect attempt, from cancelling the
     * settings watcher or the upload loop beside it.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.default)
    /**
     * The newest connect coroutine, replaced on each connect; disconnect cancels whatever it
     * holds.
     */
    private var connectJob: Job? = null
    /**
     * Unlimited, so enqueueLifUpdate never waits for an upload to finish; items queue in arrival
     * order.
     */
    private val uploads = Channel<UploadItem>(Channel.UNLIMITED)

    /**
     * The latest schedule the server sent; null until the first one arrives.
     */
    @Volatile
    var finishLynxScheduleDto: FinishLynxScheduleDto? = null

    @PostConstruct
    fun init() {
        // Each auth file loaded connects with it.
        scope.launch {
            // combine yields the auth file only while hasAuth is true, else null.
            // distinctUntilChanged compares with equals, so a settings change that leaves the same
            // auth file, such as a new language, starts no reconnect. filterNotNull drops the
            // nulls from forgetting credentials, so signing out never triggers connect.
            settingsService.hasAuth.combine(settingsService.settings) { hasAuth, settings ->
                settings.lynxAgentAuthFile?.takeIf { hasAuth }
            }.distinctUntilChanged().filterNotNull().collect { connect() }
        }
        // A single consumer runs uploads one after another on the IO dispatcher, in the order they
        // were sent.
        scope.launch(dispatchers.io) {
            for (item in uploads) upload(item)
        }
    }

    /**
     * Cancels and awaits the previous attempt, closes any session, then loops over login results.
     * Success followed by Connected within 3 s leaves the loop; Invalid ends the job; every other
     * case logs a retry and pauses retryPauseMillis.
     */
    fun connect() {
        val previous = connectJob
        connectJob = scope.launch {
            // Joining the old job first keeps two attempts from running at once; the new one
            // starts from a closed session.
            previous?.cancelAndJoin()
            stompService.disconnect()
            while (true) {
                when (httpService.performLogin()) {
                    LoginResult.Success -> {
                        stompService.connect()
                        // The supervisor passes the new connection's state on a moment later.
                        val state = withTimeoutOrNull(3_000) { stompService.connectionState.first { it == ConnectionState.Connected } }
                        // A null state means the 3 s wait ran out, so control falls through to the
                        // retry message below.
                        if (state != null) break
                    }
                    LoginResult.Invalid -> {
                        notifyService.warn(message("not-invalid-credentials"))
                        // Refused credentials end the job without retrying; the connection stays
                        // down until connect is called again.
                        return@launch
                    }
                    // No action here, so control reaches the retry log and pause like a failed
                    // connection does.
                    LoginResult.FailedCanRetry -> {}
                }
                notifyService.appendToLog(NotificationType.Warn, message("not-connect-retry"))
                delay(retryPauseMillis)
            }
            // A child of the connect job, so cancelling that job also stops the refresh. It checks
            // the state only after each 5-minute pause and ends at the first check that finds the
            // connection down.
            launch {
                while (true) {
                    delay(refreshIntervalMillis)
                    if (stompService.connectionState.value != ConnectionState.Connected) break
                    withContext(dispatchers.io) { httpService.refreshAuth() }
                }
            }
            // Read at subscribe time from the current settings, so the topic follows the auth file
            // loaded now.
            val meetingId = settingsService.settings.value.lynxAgentAuthFile?.meetingId
            // The subscription lives in the connect job's scope. collect suspends for as long as
            // frames come, which keeps the connect job alive until disconnect cancels it.
            stompService.subscribe(
                this, "/app/meetings/$meetingId/finishlynx/schedule", object : TypeReference<FinishLynxScheduleDto>() {}
            ).collect { (schedule, error) ->
                if (error.message == TIMING_INTEGRATION_DISABLED) {
                    notifyService.warn(message("not-integration-disabled"))
                    // disconnect launches its own coroutine, because it cancels and joins
                    // connectJob, and that job is the coroutine running this collector.
                    disconnect()
                } else {
                    // @Volatile makes the new schedule visible to threads that read it later. A
                    // frame carrying the disabled error leaves the previous schedule in place.
                    finishLynxScheduleDto = schedule
                    notifyService.appendToLog(NotificationType.Notify, message("not-schedule-received"))
                }
            }
        }
    }

    /**
     * Stops connecting, or the connection; runs apart from the caller, which may be the connection itself.
     */
    fun disconnect(): Job = scope.launch {
        // The attempt is cancelled before the session is closed, so a running retry loop cannot
        // open a new session afterwards.
        connectJob?.cancelAndJoin()
        // Closing the session sets the connection state to Disconnecting and then Disconnected.
        stompService.disconnect()
    }

    suspend fun enqueueLifUpdate(meetingId: Long, path: String, bytes: ByteArray) {
        // On the unlimited channel this returns at once, so the caller does not wait for the
        // upload itself.
        uploads.send(UploadItem(meetingId, path, bytes))
    }

    /**
     * POSTs the gzip-compressed bytes to the meeting's results endpoint, on the host of the
     * current auth file at HttpService.port. The server sees only the file's last path segment,
     * URL-encoded: "60m 1.lif" is sent as fileName=60m+1.lif. Any exception is logged and counts
     * as a failure.
     */
    private fun upload(item: UploadItem) {
        val name = File(item.path).name
        val url = "https://${settingsService.settings.value.lynxAgentAuthFile?.url}:${HttpService.port}" +
            "/api/meetings/${item.meetingId}/finishlynx/results?fileName=${URLEncoder.encode(name, Charsets.UTF_8)}"
        // code is null when building or sending the request throws.
        val code = try {
            val request = httpService.appendDevHeaderIfNeeded(
                HttpRequest.newBuilder(URI(url)).POST(HttpRequest.BodyPublishers.ofByteArray(GZIPUtil.compress(item.bytes)))
            ).header("Content-Type", "application/octet-stream").build()
            httpService.httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
        } catch (ex: Exception) {
            log.error("Upload of ${item.path} failed", ex)
            null
        }
        // A null code is not in 200..299, so a thrown exception produces the same warning as a
        // refused upload.
        if (code in 200..299) {
            notifyService.appendToLog(NotificationType.Notify, MessageFormat.format(message("not-upload-done"), name))
        } else {
            notifyService.warn(MessageFormat.format(message("not-upload-failed"), name))
        }
    }

    /**
     * The lookup goes through the bundle that is current when it runs, so messages follow the
     * window's language after a reload.
     */
    private fun message(key: String) = MainControllerFx.messages.getString(key)
}
