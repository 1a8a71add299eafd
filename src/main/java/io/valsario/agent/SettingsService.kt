/*
 * Keeps the agent's settings in the .roster file in the user's home directory and exposes them as
 * a StateFlow. Settings load once at construction, and every change goes through updateSettings,
 * which applies it and rewrites the whole file. A background loop re-checks directory flags each
 * second, so the file is rewritten every second. hasAuth always starts false, even when loaded
 * settings already hold an auth file.
 */
package io.valsario.agent

import com.fasterxml.jackson.module.kotlin.readValue
import io.valsario.agent.model.IntegrationMode
import io.valsario.agent.model.LynxAgentAuthFile
import io.valsario.agent.model.Settings
import io.valsario.agent.util.Mapper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

@Component
class SettingsService {
    private val configFilePath = Path.of(System.getProperty("user.home"), ".roster")
    
    /**
     * Must stay below configFilePath, because loadSettings reads it; swapped, loading would fail
     * and quietly fall back to defaults.
     */
    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<Settings> = _settings.asStateFlow()

    private val _hasAuth = MutableStateFlow(false)
    val hasAuth = _hasAuth.asStateFlow()

    companion object {
        // Null when version.txt is absent from the classpath; only its first line is used.
        val version = SettingsService::class.java.getResource("/version.txt")?.openStream()?.use { it.bufferedReader(Charsets.UTF_8).use { br -> br.readLine().trim() } }
        val log: Logger = LoggerFactory.getLogger(SettingsService::class.java)
    }

    init {
        // Refresh the directory existence flags once per second
        GlobalScope.launch {
            while (isActive) {
                delay(1000)
                updateSettings {
                    validateInOutDirs(it)
                }
            }
        }
    }

    fun updateSettings(update: (Settings) -> Settings) {
        // update may rerun the lambda under contention, so callers' lambdas should have no side
        // effects.
        _settings.update(update)
        // Writes the current value, which may already include a later concurrent change; write
        // errors reach the caller.
        saveSettings()
    }

    private fun loadSettings(): Settings {
        return try {
            FileInputStream(configFilePath.toFile()).use {
                Mapper.mapper.readValue(it.readBytes(), Settings::class.java).let { set ->
                    if (set.integrationMode == IntegrationMode.SerialPort) {
                        // A stored SerialPort mode never survives loading; it comes back as Files.
                        set.copy(integrationMode = IntegrationMode.Files)
                    } else {
                        set
                    }
                }
            }.let { validateInOutDirs(it) }
        } catch (e: Exception) {
            // A missing, unreadable or unparsable file all yield defaults.
            Settings()
        }
    }

    private fun saveSettings() {
        val bytes = Mapper.mapper.writeValueAsBytes(settings.value)
        FileOutputStream(configFilePath.toFile()).use { it.write(bytes) }
    }
    
    fun tryLoadAuth(selectedFile: File) = try {
        val auth = Mapper.mapper.readValue<LynxAgentAuthFile>(selectedFile)
        updateSettings {
            it.copy(
                authLocation = Paths.get(selectedFile.absolutePath).parent.toString(),
                lynxAgentAuthFile = auth
            )
        }
        // Skipped if parsing or saving throws; the error is only logged.
        _hasAuth.value = true
    } catch(ex: Exception) {
        log.error("Failed to parse auth file", ex)
    }
    fun validateInOutDirs(s: Settings) = s.copy(
        outDirExists = Files.exists(Path.of(s.outDir)),
        inDirExists = Files.exists(Path.of(s.inDir))
    )

    fun purgeCredentials() {
        this.updateSettings {
            // Only the auth fields are cleared; directories and mode stay.
            it.copy(authLocation = "", lynxAgentAuthFile = null)
        }
        _hasAuth.value = false
    }

}
