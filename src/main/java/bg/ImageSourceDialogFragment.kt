/*
 * Builds an AlertDialog in code: one button per image source that an installed app can handle and,
 * when asked, a scrolling row of the account's image thumbnails that toggle selection and are
 * confirmed with OK. Each choice is reported to the parent fragment if it implements Listener; the
 * dialog itself starts neither camera nor gallery. newInstance stores the two flags in the
 * arguments that onCreateDialog reads.
 */
package bg

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.dialog.BaseDialogFragment
import com.bumptech.glide.Glide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager

/**
 * Lets the user choose where images come from: the camera, the device gallery or (optionally)
 * the images already uploaded to the account, one or several of them.
 */
class ImageSourceDialogFragment : BaseDialogFragment() {

    interface Listener {
        fun onGalleryRequested(fragment: ImageSourceDialogFragment)
        fun onIdsSelected(fragment: ImageSourceDialogFragment, ids: List<String>)
        /** The camera was chosen. */
        fun onCameraRequested(fragment: ImageSourceDialogFragment)
    }

    /**
     * Resolved on each use, so a parent that is not a Listener turns every choice into a no-op.
     */
    private val listener get() = parentFragment as? Listener
    /**
     * Insertion-ordered, so onIdsSelected gets ids in the order they were picked; a plain field,
     * so a recreated dialog starts with nothing selected.
     */
    private val selected = LinkedHashSet<String>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val args = requireArguments()
        val pm = context.packageManager
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        fun option(intent: Intent, onClick: () -> Unit) {
            // When no activity resolves the intent the option is left out; otherwise the button
            // shows that app's label.
            val label = pm.resolveActivity(intent, 0)?.loadLabel(pm) ?: return
            root.addView(Button(context).apply { text = label; setOnClickListener { onClick() } })
        }
        // The camera option appears only on devices that have a camera.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            option(Intent(MediaStore.ACTION_IMAGE_CAPTURE)) { listener?.onCameraRequested(this) }
        }
        option(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")) { listener?.onGalleryRequested(this) }
        val builder = AlertDialog.Builder(context).setView(root)
        if (args.getBoolean(ARG_OWN_IMAGES)) {
            // The ids are read once, when the dialog is created.
            val ids = RepositoryManager.instance(context).images.refreshCachedIds()
            // 72 dp thumbnails; e.g. 216 px at density 3.
            val size = (72 * resources.displayMetrics.density).toInt()
            val row = LinearLayout(context)
            ids.forEach { id ->
                row.addView(ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(size, size)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    Glide.with(this).load(OAImage.builder(id).smallSquare().build()).into(this)
                    setOnClickListener {
                        // Single selection: clear the set and reset every thumbnail's alpha before
                        // the toggle, so at most one id stays selected.
                        if (!args.getBoolean(ARG_MULTIPLE)) {
                            selected.clear()
                            (0 until row.childCount).forEach { row.getChildAt(it).alpha = 1f }
                        }
                        // Toggle: remove returns false when the id was not selected, and then it
                        // is added.
                        if (!selected.remove(id)) selected.add(id)
                        // Half alpha marks a selected thumbnail.
                        alpha = if (id in selected) 0.5f else 1f
                    }
                })
            }
            root.addView(HorizontalScrollView(context).apply { addView(row) })
            // OK exists only with own images, and with nothing selected it reports nothing.
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                if (selected.isNotEmpty()) listener?.onIdsSelected(this, selected.toList())
            }
        }
        return builder.create()
    }

    companion object {
        private const val ARG_OWN_IMAGES = "show_own_images"
        private const val ARG_MULTIPLE = "multiple_selection_allowed"

        @JvmStatic
        fun newInstance(showOwnImages: Boolean, allowMultiple: Boolean) = ImageSourceDialogFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_OWN_IMAGES, showOwnImages)
                putBoolean(ARG_MULTIPLE, allowMultiple)
            }
        }
    }
}
