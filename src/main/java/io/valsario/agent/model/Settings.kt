/*
 * Holds user settings in an immutable data class whose defaults give empty paths, Files mode,
 * notifications on and a supported language tag.
 */
package io.valsario.agent.model

import java.util.Locale

/**
 * The languageTag default is evaluated on each construction that omits it, so it follows the
 * current default locale.
 */
data class Settings(
    val outDir: String = "",
    val outDirExists: Boolean = false,
    val inDir: String = "",
    val inDirExists: Boolean = false,
    val showNotifications: Boolean = true,
    val authLocation: String = "",
    val integrationMode: IntegrationMode = IntegrationMode.Files,
    val commPort: String = "",
    val lynxAgentAuthFile: LynxAgentAuthFile? = null,
    val languageTag: String = resolveLangTag()
) {
    companion object {
        /**
         * resolveLangTag only ever returns one of these tags.
         */
        val languageTags = listOf("da-DK", "de-DE", "el-GR", "en-GB", "en-US", "es-ES", "fr-FR", "pl-PL", "sv-SE")

        fun resolveLangTag(): String {
            val tag = Locale.getDefault().toLanguageTag()
            // For example, a default locale of de-DE matches and is kept, while fr-CA is not
            // listed and falls back to en-GB.
            return if (tag in languageTags) {
                tag
            } else {
                "en-GB"
            }
        }
    }
}
