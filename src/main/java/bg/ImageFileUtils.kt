package bg

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File

/** Files for picked and captured images, in the app cache and shared through the app's file provider. */
object ImageFileUtils {

    private fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

    private fun imageDir(context: Context) = File(context.cacheDir, "images").apply { mkdirs() }

    /** A fresh cache file named [fileName] to copy a picked image into; null without a name. */
    @JvmStatic
    fun copyToCache(fragment: Fragment, fileName: String?): Uri? {
        if (fileName.isNullOrBlank()) return null
        val file = File(imageDir(fragment.requireContext()), fileName)
        file.delete()
        return if (file.createNewFile()) uriFor(fragment.requireContext(), file) else null
    }

    /** A new empty cache file for a camera capture. */
    @JvmStatic
    fun createImageUri(fragment: Fragment): Uri =
        uriFor(fragment.requireContext(), File.createTempFile("capture_", ".jpg", imageDir(fragment.requireContext())))

    /** Starts the camera app writing its picture to [uri]. */
    @JvmStatic
    fun startCameraIntent(fragment: Fragment, uri: Uri, requestCode: Int) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(intent, requestCode)
    }

    /** Takes back the access to [uri] granted to other apps (e.g. the camera). */
    @JvmStatic
    fun revokePermission(context: Context, uri: Uri) =
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
}
