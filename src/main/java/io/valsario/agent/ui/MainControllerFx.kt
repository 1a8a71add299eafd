/*
 * Backs the main window. The constructor sets the message bundle from the saved language;
 * initialize binds the controls, then collects the settings, connection state, log and alerts onto
 * the FX thread. The button handlers forward to the supervisor, settings, HTTP and serial
 * services. Changing the language saves the new tag and reloads the view, which runs initialize
 * again on this controller.
 */
package io.valsario.agent.ui

import io.valsario.agent.FinishLynxSupervisor
import io.valsario.agent.SettingsService
import io.valsario.agent.io.SerialIntegration
import io.valsario.agent.model.IntegrationMode
import io.valsario.agent.model.Settings
import io.valsario.agent.net.HttpService
import io.valsario.agent.net.StompService
import java.util.Locale
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.control.Alert
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser
import javafx.stage.Modality
import javafx.stage.Stage
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.springframework.stereotype.Component

/**
 * The controller of MainView.fxml; each load of the view, in whatever language, binds it anew.
 */
@Component
class MainControllerFx(
    private val settingsService: SettingsService,
    private val finishLynxSupervisor: FinishLynxSupervisor,
    private val stompService: StompService,
    private val httpService: HttpService,
    private val notifyService: NotifyService,
    private val serialIntegration: SerialIntegration,
) {
    companion object {
        /**
         * The texts of the window's language; the base bundle until the window loads.
         */
        var messages: ResourceBundle = ResourceBundle.getBundle("MainView")
    }

    lateinit var stage: Stage

    init {
        // Messages sent before the window loads are in the saved language too.
        messages = ResourceBundle.getBundle("MainView", Locale.forLanguageTag(settingsService.settings.value.languageTag))
    }

    @FXML private lateinit var resources: ResourceBundle
    @FXML private lateinit var whoLabel: Label
    @FXML private lateinit var stateLabel: Label
    @FXML private lateinit var modeBox: ComboBox<IntegrationMode>
    @FXML private lateinit var outDirLabel: Label
    @FXML private lateinit var outDirMissing: Label
    @FXML private lateinit var portBox: ComboBox<String>
    @FXML private lateinit var notificationsBox: CheckBox
    @FXML private lateinit var languageBox: ComboBox<String>
    @FXML private lateinit var logArea: TextArea

    private var viewScope: CoroutineScope? = null

    @FXML
    fun initialize() {
        // The loader injects the bundle of the locale the view was loaded with, so later messages
        // use that language.
        messages = resources
        modeBox.items.setAll(*IntegrationMode.values())
        languageBox.items.setAll(Settings.languageTags)
        languageBox.setCellFactory { LanguageCell() }
        languageBox.buttonCell = LanguageCell()
        serialIntegration.refreshPorts(initial = true)
        showPorts()

        // When initialize runs again, the earlier collectors would keep running beside the new
        // ones, for example showing each alert twice; cancelling the old scope stops them.
        viewScope?.cancel()
        val scope = CoroutineScope(Dispatchers.Default)
        viewScope = scope
        // settings is a StateFlow, so the current values fill the controls as soon as collection
        // starts.
        scope.onFx(settingsService.settings) { s ->
            val auth = s.lynxAgentAuthFile
            whoLabel.text = if (auth == null) resources.getString("no-credentials") else "${auth.meetingName} (${auth.email})"
            outDirLabel.text = s.outDir
            outDirMissing.isVisible = !s.outDirExists
            modeBox.value = s.integrationMode
            portBox.value = s.commPort
            notificationsBox.isSelected = s.showNotifications
            languageBox.value = s.languageTag
        }
        // The label text comes from a key built from the state's name, for example
        // "state-Connected".
        scope.onFx(stompService.connectionState) { stateLabel.text = resources.getString("state-$it") }
        scope.onFx(notifyService.log) {
            logArea.text = it
            // Double.MAX_VALUE scrolls the log to its last line.
            logArea.scrollTop = Double.MAX_VALUE
        }
        // shown keeps no replay, so alerts emitted while no view is collecting are not shown
        // later.
        scope.onFx(notifyService.shown) { (type, message) ->
            Alert(if (type == NotificationType.Warn) Alert.AlertType.WARNING else Alert.AlertType.INFORMATION, message).apply {
                initOwner(stage)
                // Modality.NONE lets the window stay usable while the alert is open.
                initModality(Modality.NONE)
                headerText = null
            }.show()
        }
    }

    /**
     * Collects on Dispatchers.Default and runs each action on the FX thread through runLater,
     * since controls may only be changed there.
     */
    private fun <T> CoroutineScope.onFx(flow: Flow<T>, action: (T) -> Unit) = launch {
        flow.collect { Platform.runLater { action(it) } }
    }

    @FXML
    fun loadCredentials() {
        val chooser = FileChooser()
        chooser.extensionFilters.add(FileChooser.ExtensionFilter(resources.getString("auth-files"), "*.roster"))
        // A cancelled dialog gives null, and nothing is loaded.
        chooser.showOpenDialog(stage)?.let { settingsService.tryLoadAuth(it) }
    }

    @FXML
    fun forgetCredentials() {
        // disconnect is started but not awaited. Purging the credentials clears the auth file, and
        // the supervisor's watcher filters out the resulting null, so no reconnect starts.
        finishLynxSupervisor.disconnect()
        httpService.purgeCookies()
        settingsService.purgeCredentials()
    }

    @FXML
    fun connect() = finishLynxSupervisor.connect()

    @FXML
    fun disconnect() {
        finishLynxSupervisor.disconnect()
    }

    @FXML
    fun pickMode() {
        // The value is null when nothing is selected; the handler then changes nothing.
        val mode = modeBox.value ?: return
        settingsService.updateSettings { it.copy(integrationMode = mode) }
    }

    @FXML
    fun chooseOutDir() {
        val dir = DirectoryChooser().showDialog(stage) ?: return
        settingsService.updateSettings { settingsService.validateInOutDirs(it.copy(outDir = dir.absolutePath)) }
    }

    @FXML
    fun refreshPorts() {
        serialIntegration.refreshPorts()
        showPorts()
    }

    private fun showPorts() {
        // Lists the system port names from the last refresh.
        portBox.items.setAll(serialIntegration.jSerialCommPorts.map { it.systemPortName })
    }

    @FXML
    fun pickPort() {
        val port = portBox.value ?: return
        settingsService.updateSettings { it.copy(commPort = port) }
    }

    @FXML
    fun toggleNotifications() {
        // Reads the checkbox after the click, so the saved value matches what the box shows.
        settingsService.updateSettings { it.copy(showNotifications = notificationsBox.isSelected) }
    }

    @FXML
    fun pickLanguage() {
        val tag = languageBox.value ?: return
        // Setting languageBox.value from the settings collector can fire this handler; returning
        // when the tag is already saved avoids an endless reload.
        if (tag == settingsService.settings.value.languageTag) return
        settingsService.updateSettings { it.copy(languageTag = tag) }
        // Deferred with runLater so the reload happens after the current event handler has
        // returned.
        Platform.runLater { AppFX.loadMainView(stage, Locale.forLanguageTag(tag)) }
    }

    fun quit() {
        // Blocks until the session is closed, so the server sees the disconnect before the process
        // ends.
        runBlocking { finishLynxSupervisor.disconnect().join() }
        serialIntegration.closePort()
        Platform.exit()
        // Ends the JVM even if threads other than the FX thread are still running.
        exitProcess(0)
    }
}
