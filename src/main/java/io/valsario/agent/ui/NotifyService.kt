/*
 * Collects the agent's messages. Every message goes into log, a growing text shown in the window.
 * Messages sent through notify or warn are also emitted on shown as alerts, but only while the
 * showNotifications setting is on.
 */
package io.valsario.agent.ui

import io.valsario.agent.SettingsService
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

/**
 * The window's log, and the notifications shown to the user while they are switched on.
 */
@Component
class NotifyService(private val settingsService: SettingsService) {
    private val logger = LoggerFactory.getLogger(NotifyService::class.java)

    /**
     * Only grows; every entry ends with a newline.
     */
    private val _log = MutableStateFlow("")
    val log: StateFlow<String> = _log.asStateFlow()

    /**
     * The extra buffer lets tryEmit succeed without suspending while collectors lag. With no
     * collector the value is dropped, and when the buffer is full tryEmit returns false, so the
     * alert is lost while the log keeps the entry.
     */
    private val _shown = MutableSharedFlow<Pair<NotificationType, String>>(extraBufferCapacity = 64)
    val shown: SharedFlow<Pair<NotificationType, String>> = _shown.asSharedFlow()

    fun notify(message: String) = show(NotificationType.Notify, message)

    fun warn(message: String) = show(NotificationType.Warn, message)

    fun appendToLog(type: NotificationType, message: String) {
        logger.info("{}: {}", type, message)
        val mark = if (type == NotificationType.Warn) "⚠ " else ""
        // update retries until its change applies, so appends from several threads are all kept.
        // An entry looks like "12:03:07 ⚠ text".
        _log.update { it + "${LocalTime.now().truncatedTo(ChronoUnit.SECONDS)} $mark$message\n" }
    }

    private fun show(type: NotificationType, message: String) {
        appendToLog(type, message)
        // Only the alert depends on this setting; the log entry above is written either way.
        if (settingsService.settings.value.showNotifications) {
            _shown.tryEmit(type to message)
        }
    }
}
