package com.zendelix.showcase.offline

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * One file of a content object to keep on the device for offline use (image, audio guide,
 * document). It is stored under files/offline/<ooi id>/<file name>.
 */
abstract class OfflineDownload(
    protected val oax: OAX,
    protected val repository: OfflineMapsRepository,
    val ooiId: String,
    private val fileName: String,
) {
    /** Where the file is downloaded from; null when the object has no file. */
    abstract fun url(): String?

    val targetFile: File
        get() = File(oax.context.filesDir, "offline/$ooiId/$fileName")

    val isDownloaded: Boolean
        get() = targetFile.exists()

    /** Downloads the file (blocking); true when it is stored. */
    fun download(client: OkHttpClient): Boolean {
        val url = url() ?: return false
        return try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) return false
                val target = targetFile
                target.parentFile?.mkdirs()
                val partial = File(target.path + ".part")
                partial.outputStream().use { body.byteStream().copyTo(it) }
                partial.renameTo(target)
            }
        } catch (e: IOException) {
            false
        }
    }
}
