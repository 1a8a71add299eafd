/*
 * List cell that shows a locale tag as its language's native name. Empty cells, null items and any
 * unlisted tag show "English".
 */
package io.valsario.agent.ui

import javafx.scene.control.ListCell

class LanguageCell : ListCell<String>() {
    override fun updateItem(item: String?, empty: Boolean) {
        super.updateItem(item, empty)
        // For example, "sv-SE" shows "Svenska", while "en-AU" falls through to the else branch.
        text =
            if (empty || item == null) "English"
            else when (item) {
                "da-DK" -> "Dansk"
                "de-DE" -> "Deutsch"
                "en-GB" -> "English (UK)"
                "en-US" -> "English (US)"
                "fr-FR" -> "Français"
                "el-GR" -> "Ελληνικά"
                "es-ES" -> "Español"
                "sv-SE" -> "Svenska"
                "pl-PL" -> "Polski"
                else -> "English"
            }
    }
}
