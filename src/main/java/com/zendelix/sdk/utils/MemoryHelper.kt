package com.zendelix.sdk.utils

import android.content.Context
import android.os.StatFs

/** Storage checks for downloads and sync. */
object MemoryHelper {
    /** Below this many free bytes in the app's storage, storage counts as low. */
    private const val LOW_STORAGE_BYTES = 200L * 1024 * 1024

    @JvmStatic
    fun isLowStorage(context: Context): Boolean = StatFs(context.filesDir.path).availableBytes < LOW_STORAGE_BYTES
}
