package app.format

import android.text.format.DateUtils
import app.dates.DateFormatter

/** The time as text in the user's locale, [flags] as for DateUtils.formatDateTime; empty without a time. */
fun DateFormatter.Value.formatDateTime(flags: Int): String =
    millis?.let { DateUtils.formatDateTime(context, it, flags) } ?: ""
