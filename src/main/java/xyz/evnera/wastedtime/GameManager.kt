/*
 * Keeps one shared language flag: setLanguage replaces the default choice with the device's
 * display language, then marks English unless that text contains Constants.LANGUAGE_FR.
 */
package xyz.evnera.wastedtime

import java.util.Locale
import xyz.evnera.wastedtime.helpers.Constants

class GameManager {
    companion object {
        var isEnglish = true
            private set

        fun setLanguage(language: String) {
            var language = language
            if (language == Constants.LANGUAGE_DEFAULT) {
                language = Locale.getDefault().displayLanguage
            }

            isEnglish = !language.contains(Constants.LANGUAGE_FR)
        }

    }
}
