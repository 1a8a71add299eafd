/*
 * Tests the interface layer in three parts. Each tag in Settings.languageTags must have its own
 * MainView bundle with a non-blank text for every root key. NotifyService must emit only while
 * showNotifications is on, yet log every line. The JavaFX window must open in German and, once
 * Swedish is picked, reload in it and save the choice.
 */
package io.valsario.agent

import io.valsario.agent.model.Settings
import io.valsario.agent.ui.AppFX
import io.valsario.agent.ui.NotificationType
import io.valsario.agent.ui.NotifyService
import java.util.Locale
import java.util.ResourceBundle
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.stage.Stage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Needs a display: the README runs the tests under xvfb-run.
 */
class WindowTest {
    /**
     * Runs the action on the JavaFX thread and blocks until it returns; if the action throws, the
     * future is never completed and the call fails with a timeout after 15 seconds.
     */
    private fun <T> onFx(action: () -> T): T {
        val result = CompletableFuture<T>()
        Platform.runLater { result.complete(action()) }
        return result.get(15, TimeUnit.SECONDS)
    }

    @Test
    fun `every listed language has its bundle with every text`() {
        val base = ResourceBundle.getBundle("MainView", Locale.ROOT)
        for (tag in Settings.languageTags) {
            val bundle = ResourceBundle.getBundle("MainView", Locale.forLanguageTag(tag))
            // Comparing locales catches a tag that quietly falls back to the root or another
            // bundle.
            assertEquals(Locale.forLanguageTag(tag), bundle.locale, tag)
            assertTrue(base.keySet().all { bundle.getString(it).isNotBlank() }, tag)
        }
    }

    @Test
    fun `notifications are shown only while switched on, and every line is logged`() {
        val settings = TestAgent().settings
        val notify = NotifyService(settings)
        val shown = mutableListOf<Pair<NotificationType, String>>()
        // Unconfined starts the collector at once in this thread, before the first notification is
        // sent.
        CoroutineScope(Dispatchers.Unconfined).launch { notify.shown.toList(shown) }
        settings.updateSettings { it.copy(showNotifications = false) }
        notify.warn("hidden")
        settings.updateSettings { it.copy(showNotifications = true) }
        notify.notify("shown")
        notify.appendToLog(NotificationType.Warn, "logged")
        assertEquals(listOf(NotificationType.Notify to "shown"), shown)
        assertTrue(listOf("hidden", "shown", "⚠ logged").all { it in notify.log.value })
    }

    @Test
    fun `the window opens, and picking a language saves it and reloads the window in it`() {
        val agent = TestAgent()
        AppFX.controller = agent.controller()
        AppFX.initialLocale = Locale.forLanguageTag("de-DE")
        // Starts the JavaFX toolkit that onFx relies on; Platform.startup throws if the toolkit is
        // already running in this JVM.
        Platform.startup {}
        val stage = onFx { Stage().also { AppFX().start(it) } }
        assertEquals("Roster Athletics Agent", stage.title)
        assertEquals(1, stage.icons.size)
        await("the German window") { onFx { (stage.scene.lookup("#stateLabel") as Label).text } == "Getrennt" }
        await("whose credentials") { onFx { (stage.scene.lookup("#whoLabel") as Label).text } == "Meet (timing@example.org)" }

        @Suppress("UNCHECKED_CAST")
        onFx { (stage.scene.lookup("#languageBox") as ComboBox<String>).value = "sv-SE" }
        await("the Swedish window") { onFx { (stage.scene.lookup("#stateLabel") as Label).text } == "Frånkopplad" }
        // A new SettingsService reads the stored settings, so this shows the language was saved
        // and not only held in memory.
        assertEquals("sv-SE", SettingsService().settings.value.languageTag)
    }
}
