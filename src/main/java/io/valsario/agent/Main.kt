/*
 * Builds the Spring context from the agent's package and exits at once when handleSingleInstance
 * reports that another instance dealt with the arguments. Otherwise it gives JavaFX the controller
 * and the saved language, then starts the window.
 */
package io.valsario.agent

import io.valsario.agent.ui.AppFX
import io.valsario.agent.ui.MainControllerFx
import io.valsario.agent.util.SingleInstanceUtil
import java.util.Locale
import kotlin.system.exitProcess
import org.springframework.context.annotation.AnnotationConfigApplicationContext

fun main(args: Array<String>) {
    val context = AnnotationConfigApplicationContext("io.valsario.agent")
    // Makes the context close its beans when the JVM shuts down, including after exitProcess.
    context.registerShutdownHook()
    if (context.getBean(SingleInstanceUtil::class.java).handleSingleInstance(args.toList())) {
        exitProcess(0)
    }
    AppFX.controller = context.getBean(MainControllerFx::class.java)
    AppFX.initialLocale = Locale.forLanguageTag(context.getBean(SettingsService::class.java).settings.value.languageTag)
    AppFX.main()
}
