/*
 * Polls the configured output directory once a second for new or modified result files, reads
 * their bytes and hands them to the upload supervisor. startMonitor and stopMonitor flip a
 * StateFlow flag under a mutex, so repeated calls do nothing and a start and a stop cannot
 * interleave. Each create or change event runs on the monitor's polling thread, which reads the
 * file, validates FinishLynx files, writes to the journal and waits until the supervisor takes the
 * content. The directory and timing system are read only at start, so a settings change takes
 * effect after a stop and a restart.
 */
package io.valsario.agent.io

import io.valsario.agent.FinishLynxSupervisor
import io.valsario.agent.JournalService
import io.valsario.agent.LifValidator
import io.valsario.agent.SettingsService
import io.valsario.agent.model.TimingSystem
import io.valsario.agent.ui.MainControllerFx
import io.valsario.agent.ui.NotificationType
import io.valsario.agent.ui.NotifyService

import java.io.File
import java.nio.file.Paths
import java.text.MessageFormat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking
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

@Suppress("BlockingMethodInNonBlockingContext")
@Component
class LIFWatcher(
    private val settingsService: SettingsService,
    private val journalService: JournalService,
    private val lifValidator: LifValidator,
    private val notifyService: NotifyService,
    private val finishLynxSupervisor: FinishLynxSupervisor
) {

    private val log: Logger = LoggerFactory.getLogger(LIFWatcher::class.java)

    /**
     * True while watching; handlers check it, so events that arrive after stopMonitor clears it
     * are dropped.
     */
    private val _monitorState = MutableStateFlow(false)
    val monitorState: StateFlow<Boolean> = _monitorState.asStateFlow()

    /**
     * Non-null only between startInternal and stopInternal; both are reached only under
     * stateMutex.
     */
    private var monitor: FileAlterationMonitor? = null

    private val stateMutex = Mutex()

    suspend fun startMonitor() {
        stateMutex.withLock {
            if (monitorState.value) return
            _monitorState.value = true
            startInternal()
        }
    }

    suspend fun stopMonitor() {
        stateMutex.withLock {
            if (!monitorState.value) return
            _monitorState.value = false
            stopInternal()
        }
    }

    private fun startInternal() {
        log.info("Starting file watcher")
        val dir = Paths.get(settingsService.settings.value.outDir)
        // Without an auth file the timing system falls back to FinishLynx, so the watcher looks
        // for "lif" files.
        val timingSystem =
            settingsService.settings.value.lynxAgentAuthFile?.timingSystem ?: TimingSystem.FinishLynx
        val ext = when (timingSystem) {
            TimingSystem.FinishLynx -> "lif"
            TimingSystem.TimeTronics -> "txt"
        }

        // The filter passes plain files whose suffix matches ext in any case, such as "RACE.LIF"
        // or "race.lif", and skips directories.
        val observer = FileAlterationObserver(
            dir.toFile(),
            FileFilterUtils.and(
                FileFilterUtils.fileFileFilter(),
                FileFilterUtils.suffixFileFilter(ext, IOCase.INSENSITIVE)
            )
        )
        observer.addListener(object : FileAlterationListenerAdaptor() {
            override fun onFileCreate(file: File?) {
                log.info("Received create event for $dir")
                file?.let { handleEvent(it) }
            }

            override fun onFileChange(file: File?) {
                log.info("Received change event for $dir")
                file?.let { handleEvent(it) }
            }

            fun handleEvent(file: File) {
                // The polling thread may still be mid-scan when stopMonitor runs; this stops the
                // late events.
                if (!monitorState.value) {
                    return
                }

                if (file.extension.equals(ext, ignoreCase = true)) {
                    val path = file.toPath()
                    val content = try {
                        file.readBytes()
                    } catch (ex: Exception) {
                        // An unreadable file, such as one still locked by the writer, triggers
                        // only a warning; the next poll that sees it change tries again.
                        notifyService.warn(MessageFormat.format(MainControllerFx.messages.getString("not-failed-read-file"), file.toPath()))
                        return
                    }

                    // A FinishLynx file that fails validation is dropped silently, with no journal
                    // entry.
                    val isValid = if (timingSystem == TimingSystem.FinishLynx) {
                        lifValidator.isValid(content)
                    } else {
                        // No specific validation for TimeTronics .txt files
                        true
                    }

                    if (isValid) {
                        journalService.appendToLog(NotificationType.Notify, "Detected file change: $path")
                        try {
                            journalService.appendToLog(NotificationType.Notify, "File enqueued for upload: $path")

                            // runBlocking ties up the polling thread until the enqueue returns, so
                            // later files wait for it.
                            runBlocking {
                                finishLynxSupervisor.enqueueLifUpdate(path.toString(), content)
                            }
                        } catch (ex: Exception) {
                            // The error is caught so the observer keeps running for later events.
                            log.error("Watcher must not crash", ex)
                            journalService.appendToLog(
                                NotificationType.Warn,
                                "Failed to read contents of the file: $path"
                            )
                        }
                    }
                }
            }
        })
        // The interval is in milliseconds; start launches the monitor's own polling thread.
        monitor = FileAlterationMonitor(1000, observer).also { it.start() }
    }

    private fun stopInternal() {
        log.info("Stopping watcher")
        // After stop, a later startInternal builds a fresh observer and monitor.
        monitor?.stop()
        monitor = null
    }

}
