package com.zendelix.sdk.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Timestamps in the backend's format. */
object TimestampUtils {
    /** Now as ISO 8601 in UTC, e.g. 2024-05-01T12:30:00.000Z. */
    @JvmStatic
    fun iso8601Timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
}
