package app.dates

import android.content.Context
import android.text.format.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** Reads and writes the API's date strings and turns them into display text. */
class DateFormatter(private val context: Context) {

    /** A point in time (null when the text was empty or unreadable). */
    class Value(val context: Context, val millis: Long?) {
        /** "yyyy-MM-dd", the API's form of a day; empty without a time. */
        fun toDateString(): String = millis?.let { SimpleDateFormat(DAY, Locale.US).format(it) } ?: ""

        /** The time as text, [flags] as for DateUtils.formatDateTime, in [timeZone] (the device's when null). */
        fun format(flags: Int, timeZone: String?): String = millis?.let {
            DateUtils.formatDateRange(context, java.util.Formatter(StringBuilder()), it, it, flags, timeZone).toString()
        } ?: ""

        /** Relative display text such as "5 minutes ago"; empty without a time. */
        fun asText(): CharSequence = millis?.let { DateUtils.getRelativeTimeSpanString(it) } ?: ""
    }

    /** Reads an ISO date or date-time ("2024-05-01" or "2024-05-01T10:00:00Z"). */
    fun parse(text: String): Value = Value(context, parseMillis(text))

    fun format(text: String): Value = parse(text)

    fun fromMillis(millis: Long): Value = Value(context, millis)

    private fun parseMillis(text: String): Long? {
        if (text.isBlank()) return null
        for (pattern in listOf(DATE_TIME, DATE_TIME_MILLIS, DAY)) {
            try {
                return SimpleDateFormat(pattern, Locale.US).parse(text)?.time
            } catch (e: ParseException) {
                // try the next form
            }
        }
        return null
    }

    companion object {
        const val DAY = "yyyy-MM-dd"
        const val DATE_TIME = "yyyy-MM-dd'T'HH:mm:ssXXX"
        private const val DATE_TIME_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    }
}
