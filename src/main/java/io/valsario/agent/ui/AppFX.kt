/*
 * JavaFX entry point that shows the main window. The companion's controller and initialLocale must
 * be set before main launches, because start reads both and an unset lateinit would throw. start
 * records the instance, then sets the icon, title and close handling. loadMainView then builds the
 * scene from MainView.fxml.
 */
package io.valsario.agent.ui

import java.util.Locale
import java.util.ResourceBundle
import javafx.application.Application
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.image.Image
import javafx.stage.Stage
import kotlin.jvm.JvmStatic

class AppFX : Application() {

    companion object {
        @JvmStatic
        fun main() {
            launch(AppFX::class.java)
        }

        lateinit var instance: AppFX
        lateinit var controller: MainControllerFx
        lateinit var initialLocale: Locale

        /**
         * Each call replaces the stage's scene, so calling it again with another locale rebuilds
         * the view in that language while keeping the same controller.
         */
        fun loadMainView(stage: Stage, locale: Locale) {
            val loader =
                FXMLLoader(Thread.currentThread().contextClassLoader.getResource("MainView.fxml"))
            loader.resources = ResourceBundle.getBundle("MainView", locale)
            // The existing controller is attached before load, so the FXML's injected fields and
            // handlers bind to that shared object.
            loader.setController(controller)
            val root = loader.load<Parent>()
            val scene = Scene(root)
            stage.isResizable = false
            stage.scene = scene
            stage.show()
        }
    }

    override fun start(stage: Stage) {
        instance = this
        stage.icons.add(Image(Thread.currentThread().contextClassLoader.getResourceAsStream("icon-96.png")))
        stage.title = "Roster Athletics Agent"
        controller.stage = stage
        stage.setOnCloseRequest { controller.quit() }
        loadMainView(stage, initialLocale)
    }
}
