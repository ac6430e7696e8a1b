package locale

import java.text.NumberFormat
import java.util.Locale

/** Locale-aware formatting for the app's current language. */
class Localizer private constructor() {

    fun formatNumber(locale: Locale, number: Number): String = NumberFormat.getInstance(locale).format(number)

    companion object {
        private val INSTANCE = Localizer()

        @JvmStatic
        fun instance(): Localizer = INSTANCE

        /** The locale the app currently shows its texts in. */
        @JvmStatic
        val current: Locale
            get() = Locale.getDefault()
    }
}
