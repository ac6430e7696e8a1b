/*
 * Copies picked images to target URIs as JPEG files, scaled down, on a background thread, while a
 * dialog that cannot be cancelled shows progress. The source→target pairs travel as two
 * index-aligned URI lists in the arguments. onCreate starts the work once, then posts the results
 * back to the main thread. There each result goes to the parent's Listener, in pair order, before
 * the dialog dismisses itself.
 */
package pe

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.util.concurrent.Executors

/**
 * Copies picked images into the app's files while scaling them down to at most [MAX_SIZE] pixels
 * on the longer side, showing a progress dialog meanwhile. Each result (null on failure) goes to
 * the parent's [Listener].
 */
class CropImageDialogFragment : DialogFragment() {

    interface Listener {
        fun onCropResult(fragment: CropImageDialogFragment, image: Uri?)
    }

    /**
     * Results are posted through this handler, so listeners are called on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Not cancellable, so the dialog stays until every result has been delivered.
        isCancelable = false
        return AlertDialog.Builder(requireContext()).setView(ProgressBar(requireContext())).create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated dialog does not copy again; the first instance delivered the results.
        if (savedInstanceState != null) return
        val sources = requireArguments().getParcelableArrayList<Uri>(ARG_SOURCES).orEmpty()
        val targets = requireArguments().getParcelableArrayList<Uri>(ARG_TARGETS).orEmpty()
        val resolver = requireContext().applicationContext.contentResolver
        Executors.newSingleThreadExecutor().execute {
            // Runs the pairs one after another. zip stops at the shorter list. Each entry is the
            // target on success and null on failure, in the same order as the pairs.
            val results = sources.zip(targets).map { (source, target) -> if (scaleCopy(resolver, source, target)) target else null }
            handler.post {
                // The parent is looked up when the results arrive. If the parent is not a
                // Listener, the results are dropped, but the dialog still closes.
                val listener = parentFragment as? Listener
                results.forEach { listener?.onCropResult(this, it) }
                // Allows state loss because the posted block can run after the host has saved its
                // state.
                dismissAllowingStateLoss()
            }
        }
    }

    private fun scaleCopy(resolver: android.content.ContentResolver, source: Uri, target: Uri): Boolean = try {
        // decodeStream returns null for data that is not an image. The throw turns this into a
        // false result.
        val bitmap = resolver.openInputStream(source).use { BitmapFactory.decodeStream(it) } ?: throw IllegalArgumentException("not an image")
        // For example, 4096×3072 gives 2048/4096 = 0.5, so the copy is 2048×1536. 1000×800 gives
        // min(1, 2.048) = 1, so the copy is unscaled.
        val scale = minOf(1f, MAX_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
        // JPEG at quality 90. The return value of compress is the result of the copy. A null
        // output stream throws and ends as false.
        resolver.openOutputStream(target).use { out -> scaled.compress(Bitmap.CompressFormat.JPEG, 90, out!!) }
    } catch (e: Exception) {
        false
    }

    companion object {
        private const val MAX_SIZE = 2048
        private const val ARG_SOURCES = "sources"
        private const val ARG_TARGETS = "targets"

        @JvmStatic
        fun newInstance(images: Map<Uri, Uri>): CropImageDialogFragment = CropImageDialogFragment().apply {
            arguments = Bundle().apply {
                // Keys and values of the same map iterate in the same order, so index i of both
                // lists forms one pair.
                putParcelableArrayList(ARG_SOURCES, ArrayList(images.keys))
                putParcelableArrayList(ARG_TARGETS, ArrayList(images.values))
            }
        }

        @JvmStatic
        fun newInstance(source: Uri, target: Uri): CropImageDialogFragment = newInstance(mapOf(source to target))
    }
}
