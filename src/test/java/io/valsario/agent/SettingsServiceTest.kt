/*
 * Checks SettingsService persistence in a fresh temporary home: settings survive a restart, and
 * SerialPort mode comes back as Files. It also checks auth files: loading, ignoring a malformed
 * one, and purging. The last test starts a second agent JVM on the same home to confirm it hands
 * its roster path to the running one and exits with 0.
 */
package io.valsario.agent

import io.valsario.agent.model.IntegrationMode
import io.valsario.agent.util.SingleInstanceUtil
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsServiceTest {
    /**
     * newHome also points user.home at the new folder, so every SettingsService built here reads
     * and writes there.
     */
    private val home = newHome()

    /**
     * Writes a roster file into the home; the default text is a valid auth file for meeting 42.
     */
    private fun roster(name: String, text: String = """{"url":"localhost","token":"t","deviceId":"d",
        "email":"timing@example.org","meetingId":42,"meetingName":"Meet"}""") = home.resolve(name).toFile().apply { writeText(text) }

    @Test
    fun `settings are kept between starts, and a saved SerialPort mode loads as Files`() {
        val first = SettingsService()
        first.updateSettings {
            it.copy(outDir = "/nowhere", integrationMode = IntegrationMode.SerialPort, commPort = "ttyUSB3", showNotifications = false, languageTag = "sv-SE")
        }
        // The expected settings are the saved ones, with the mode set to Files and then passed
        // through validateInOutDirs.
        val saved = first.validateInOutDirs(first.settings.value.copy(integrationMode = IntegrationMode.Files))
        assertEquals(saved, SettingsService().settings.value)
    }

    @Test
    fun `an auth file loads, a malformed one changes nothing, and purge forgets it`() {
        val settingsService = SettingsService()
        settingsService.tryLoadAuth(roster("meet.roster"))
        assertTrue(settingsService.hasAuth.value)
        assertEquals("Meet", settingsService.settings.value.lynxAgentAuthFile?.meetingName)
        // The auth location is the folder the roster file was loaded from.
        assertEquals(home.toString(), settingsService.settings.value.authLocation)

        val loaded = settingsService.settings.value
        settingsService.tryLoadAuth(roster("bad.roster", "{ not an auth file"))
        // assertSame shows the malformed file left the very same settings object in place.
        assertSame(loaded, settingsService.settings.value)

        settingsService.purgeCredentials()
        assertNull(settingsService.settings.value.lynxAgentAuthFile)
        assertEquals("", settingsService.settings.value.authLocation)
        assertFalse(settingsService.hasAuth.value)
    }

    @Test
    fun `a second start hands its roster path to the running agent and exits`() {
        val running = SettingsService()
        // With no arguments and no other instance, this process counts as the running one.
        assertFalse(SingleInstanceUtil(running).handleSingleInstance(listOf()))
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // A second JVM with the same home runs the real main with a roster path; it must exit 0
        // within a minute, and the running instance must then have the file.
        val second = ProcessBuilder(
            java, "-Duser.home=$home", "-cp", System.getProperty("java.class.path"), "io.valsario.agent.MainKt", roster("meet.roster").path
        ).inheritIO().start()
        assertTrue(second.waitFor(60, TimeUnit.SECONDS))
        assertEquals(0, second.exitValue())
        await("the handed-over auth file") { running.settings.value.lynxAgentAuthFile?.meetingName == "Meet" }
    }
}
