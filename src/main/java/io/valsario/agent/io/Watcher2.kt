/*
 * Watches the configured output folder for LIF files and passes each changed file's bytes to the
 * supervisor for upload, but only while the STOMP connection is up and the integration mode is
 * Files. init follows connection state and settings together and calls start or stop as those
 * change. start launches a collector that gathers paths from a shared flow into a set guarded by a
 * mutex, then waits 600 ms of quiet and drains the set. A commons-io monitor polls the folder and
 * emits create and change events into that flow. stop halts the monitor first and then cancels the
 * collector.
 */
package io.valsario.agent.io

import io.valsario.agent.FinishLynxSupervisor
import io.valsario.agent.SettingsService
import io.valsario.agent.model.ConnectionState
import io.valsario.agent.model.IntegrationMode
import io.valsario.agent.net.StompService
import io.valsario.agent.ui.MainControllerFx
import io.valsario.agent.ui.NotificationType
import io.valsario.agent.ui.NotifyService

import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

import javax.annotation.PostConstruct

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.apache.commons.io.IOCase
import org.apache.commons.io.filefilter.FileFilterUtils
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor
import org.apache.commons.io.monitor.FileAlterationMonitor
import org.apache.commons.io.monitor.FileAlterationObserver
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

/**
 * Watches the out dir for LIF file changes while connected in files mode and enqueues them for upload.
 */
@Component
class Watcher2(
    private val settingsService: SettingsService,
    private val notifyService: NotifyService,
    private val stompService: StompService,
    private val finishLynxSupervisor: FinishLynxSupervisor
) {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(Watcher2::class.java)
    }
    /**
     * Only the upload collector runs here; it is stopped through uploadSchedulerJob rather than by
     * cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * With no replay, a restarted watcher never sees paths from an earlier run. Five extra buffer
     * slots let emit return at once while the collector is busy; once they are full, emit
     * suspends.
     */
    private val fileUpdates = MutableSharedFlow<Path>(
        replay = 0,
        extraBufferCapacity = 5
    )

    /**
     * Set by start and cleared by stop; init reads it to decide which of the two to call.
     */
    private var watcherActive: Boolean = false

    private var monitor: FileAlterationMonitor? = null
    private var watchedDir: Path? = null

    private val mutex = Mutex()
    /**
     * A set, so a file reported several times within the debounce window is uploaded once.
     */
    private val pathQueue = mutableSetOf<String>()
    private var uploadSchedulerJob: Job? = null

    /**
     * Keeps the missing-folder warning to one per outage; once the folder reappears it is reset
     * and an "available" notice is shown.
     */
    private var outDirWarnShown = false

    private var startTime = LocalDateTime.now()
    /**
     * Seconds since construction, used only in log lines; for example, 1500 ms gives "1.5s".
     */
    fun deltaTime(): String {
        return "${startTime.until(LocalDateTime.now(), ChronoUnit.MILLIS) / 1000.0}s"
    }

    @PostConstruct
    fun init() {
        // Runs for the whole application. distinctUntilChanged ignores settings changes that leave
        // these four values unchanged, so it does not cause repeated starts or stops.
        GlobalScope.launch {
            stompService.connectionState.combine(settingsService.settings) { connectionState, settings ->
                Options(connectionState, settings.integrationMode, settings.outDir, settings.outDirExists)
            }.distinctUntilChanged().collect { (connectionState, integrationMode, outDir, outDirExists) ->
                // Another output folder is watched from a new start.
                if (watcherActive && Paths.get(outDir) != watchedDir) stop()
                // Start watching the file system
                if (!watcherActive && connectionState == ConnectionState.Connected && integrationMode == IntegrationMode.Files) {
                    // When the folder is missing, start is skipped for this emission;
                    // return@collect ends only this emission, not the collection.
                    if (!outDirExists) {
                        // Only once. Otherwise, we get flooded!
                        if (!outDirWarnShown) {
                            outDirWarnShown = true
                            notifyService.warn(MainControllerFx.messages.getString("not-out-dir-missing"))
                        }
                        return@collect
                    } else if (outDirWarnShown) {
                        outDirWarnShown = false
                        notifyService.notify(MainControllerFx.messages.getString("not-out-dir-available"))
                    }
                    start()
                } else if (watcherActive &&
                    (connectionState == ConnectionState.Disconnected || integrationMode != IntegrationMode.Files || !outDirExists)
                ) {
                    // Stopping because the folder vanished gives the same one-time warning as
                    // failing to start.
                    if (!outDirExists && !outDirWarnShown) {
                        outDirWarnShown = true
                        notifyService.warn(MainControllerFx.messages.getString("not-out-dir-missing"))
                    }
                    stop()
                }
            }
        }
    }

    private fun start() {
        log.info("Starting file watcher")
        // Reads the folder from the current settings value, not from the values that were just
        // collected.
        val dir: Path = Paths.get(settingsService.settings.value.outDir)

        watcherActive = true
        watchedDir = dir
        // Drops paths left over from a previous run, which would otherwise be uploaded from the
        // old folder.
        pathQueue.clear()

        uploadSchedulerJob = scope.launch {
            // first, watch and enqueue the changes
            fileUpdates.onEach {
                if (!this.isActive) return@onEach
                log.info(">>> (${deltaTime()}) Path received $it")

                // debounce collects its upstream in its own coroutine, so these adds can overlap
                // with the drain below; the mutex keeps the set consistent.
                mutex.withLock {
                    pathQueue.add(it.toString())
                }
                notifyService.appendToLog(NotificationType.Notify, "Detected file change: $it")
            }.debounce(600L)
                // then, process the updates, one file at a time
                // (debounce waits until no change has occurred for 600 ms)
                .collect collectUpdate@ {
                    if (!this.isActive) return@collectUpdate
                    mutex.withLock {
                        // Each path is removed before it is read, so a file that fails to read is
                        // logged and dropped, not retried.
                        val iterator = pathQueue.iterator()
                        while (iterator.hasNext()) {
                            val pathString = iterator.next()
                            iterator.remove()
                            try {
                                val f = Path.of(pathString).toFile()
                                val bytes = f.readBytes()
                                notifyService.appendToLog(NotificationType.Notify, "File enqueued for upload: $pathString")
                                // A meeting id of 0 is sent when no auth file is configured.
                                finishLynxSupervisor.enqueueLifUpdate(
                                    settingsService.settings.value.lynxAgentAuthFile?.meetingId ?: 0,
                                    pathString,
                                    bytes
                                )
                            } catch (e: Exception) { // Watcher must not crash anything
                                log.error("Watcher must not crash", e)
                            }
                        }
                    }
                }
        }.apply { invokeOnCompletion { log.info("Stopped listening for LIF file updates") } }

        // The monitor polls every 1000 ms. The filter admits regular files whose names end in
        // "lif" in any case, so a file named "resultslif" passes it. The extension check in
        // handleEvent then rejects that file.
        monitor =
            FileAlterationMonitor(
                1000L, FileAlterationObserver(
                    dir.toFile(),
                    FileFilterUtils.and(
                        FileFilterUtils.fileFileFilter(),
                        FileFilterUtils.suffixFileFilter("lif", IOCase.INSENSITIVE)
                    )
                ).apply {
                    addListener(object : FileAlterationListenerAdaptor() {
                        fun handleEvent(file: File) {
                            if (file.extension.equals("lif", ignoreCase = true)) {
                                // Blocks the monitor's polling thread until the flow accepts the
                                // path, so a full buffer delays the next poll.
                                runBlocking {
                                    fileUpdates.emit(file.toPath())
                                }
                            }
                        }

                        override fun onFileCreate(file: File?) {
                            log.info("Received create event for $dir")
                            file?.let { handleEvent(it) }
                        }

                        override fun onFileChange(file: File?) {
                            log.info("Received change event for $dir")
                            file?.let { handleEvent(it) }
                        }
                    })
                }
            )
                .apply { start() }

    }

    fun stop() {
        // The monitor is stopped first so that no new paths arrive while the collector is
        // cancelled.
        monitor?.stop()
        monitor = null
        runBlocking {
            // Waits for the job to finish, including any drain in progress, before watcherActive
            // is cleared; runBlocking blocks the caller until then.
            uploadSchedulerJob?.cancelAndJoin()
            uploadSchedulerJob = null
        }
        watcherActive = false
    }
}
