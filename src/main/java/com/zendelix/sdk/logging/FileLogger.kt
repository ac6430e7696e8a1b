package com.zendelix.sdk.logging

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Appends timestamped lines to [logFileName] in the app's log folder while logging is enabled. */
class FileLogger(
    context: Context,
    val logFileName: String,
    override val isConfidentialLogger: Boolean = false,
) : Logger {

    private val file = File(File(context.filesDir, LOG_FOLDER), logFileName)
    @Volatile private var enabled: () -> Boolean = { true }

    override fun setLogEnabled(enabled: () -> Boolean) { this.enabled = enabled }

    override fun d(tag: String, message: String) = write("D", tag, message)
    override fun e(tag: String, message: String) = write("E", tag, message)
    override fun e(tag: String, message: String, throwable: Throwable?) =
        write("E", tag, if (throwable == null) message else "$message\n${throwable.stackTraceToString()}")

    @Synchronized
    private fun write(level: String, tag: String, message: String) {
        if (!enabled()) return
        file.parentFile?.mkdirs()
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(Date())
        file.appendText("$time $level/$tag: $message\n")
    }

    companion object {
        private const val LOG_FOLDER = "logs"

        /** The folder holding the log files, null while nothing was logged. */
        @JvmStatic
        fun getLogFolder(context: Context): File? = File(context.filesDir, LOG_FOLDER).takeIf { it.isDirectory }

        /** The log file named [logFileName], null while it does not exist. */
        @JvmStatic
        fun getLogFile(context: Context, logFileName: String): File? =
            File(File(context.filesDir, LOG_FOLDER), logFileName).takeIf { it.isFile }
    }
}
