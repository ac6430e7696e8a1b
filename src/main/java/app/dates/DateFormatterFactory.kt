package app.dates

import android.content.Context
import android.text.format.Formatter
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

/** Formats dates, percentages, file sizes and areas for display and for the API. */
class DateFormatterFactory private constructor(private val context: Context) {

    /** One value to format; what it means is chosen with [withUnits], [area], [percent] or [dateTime]. */
    class Format internal constructor(private val context: Context, private var kind: Kind) {
        enum class Kind { NUMBER, SIZE, AREA, PERCENT, DATE_TIME }

        private var value: Number = 0
        private var locale: Locale? = null

        /** A size in bytes, shown with its unit (kB, MB, ...). */
        fun withUnits() = apply { kind = Kind.SIZE }

        /** An area in square kilometres. */
        fun area() = apply { kind = Kind.AREA }

        fun value(value: Number) = apply { this.value = value }

        fun millis(millis: Long) = apply { value = millis }

        fun locale(locale: Locale?) = apply { this.locale = locale }

        fun format(): String {
            val locale = locale ?: context.resources.configuration.locales[0]
            return when (kind) {
                Kind.SIZE -> Formatter.formatShortFileSize(context, value.toLong())
                Kind.AREA -> NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 1 }.format(value.toDouble()) + " km²"
                Kind.PERCENT -> NumberFormat.getPercentInstance(locale).format(value.toDouble() / 100.0)
                Kind.DATE_TIME -> SimpleDateFormat(DateFormatter.DATE_TIME, Locale.US).format(value.toLong())
                Kind.NUMBER -> NumberFormat.getNumberInstance(locale).format(value)
            }
        }
    }

    fun dateFormatter(): DateFormatter = DateFormatter(context)

    /** Progress from 0 to 100 as a percentage. */
    fun percent(): Format = Format(context, Format.Kind.PERCENT)

    /** A time in milliseconds as an ISO date-time for the API. */
    fun dateTime(): Format = Format(context, Format.Kind.DATE_TIME)

    companion object {
        @JvmStatic fun create(context: Context) = DateFormatterFactory(context.applicationContext)
        @JvmStatic fun build(context: Context) = create(context)
        @JvmStatic fun from(context: Context) = create(context)

        /** A number to format; see [Format]. */
        @JvmStatic fun builder(context: Context): Format = Format(context.applicationContext, Format.Kind.NUMBER)
    }
}
