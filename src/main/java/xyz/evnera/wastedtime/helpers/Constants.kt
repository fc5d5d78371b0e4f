/*
 * Holds the app's constants: language labels and the preference keys for language, consent and
 * database version, together with time-unit factors. Several of these factors are built from
 * others, so changing one changes the values derived from it.
 */
package xyz.evnera.wastedtime.helpers

class Constants {
    companion object {

        //STRINGS
        const val LANGUAGE_EN = "English"
        const val LANGUAGE_FR = "français"
        const val LANGUAGE_DEFAULT = "default"
        const val LANGUAGE_PREF = "language"
        const val CONSENTED = "consented"
        const val STRING_ARG_VALUE = "¦arg"

        //NUMBERS
        const val MILLISECONDS_PER_SECOND = 1000L
        const val SECONDS_PER_MINUTE = 60
        const val MINUTES_PER_HOUR = 60
        const val HOUR_PER_DAY = 24
        /**
         * 60 * 60 = 3600.
         */
        const val SECONDS_PER_HOUR = SECONDS_PER_MINUTE * MINUTES_PER_HOUR
        /**
         * 3600 * 24 = 86400.
         */
        const val SECONDS_PER_DAY = SECONDS_PER_HOUR * HOUR_PER_DAY

        //DATABASE
        const val DB_VERSION_PREF = "db_version"


    }
}
