/*
 * Lets the user add images from the gallery or the camera and hands the result to the retained
 * listener. On first creation it asks for storage permission. A grant opens a source dialog or
 * goes straight to the gallery, and a refusal shows a fallback dialog whose choice starts the
 * camera or the gallery. Gallery picks are checked by type, copied to cache and cropped in a child
 * dialog, while a camera shot is written to a uri that survives recreation. Each finished uri is
 * first offered to the listener; if the listener declines, the uri goes to the view model, and its
 * observed images list is reported before the picker dismisses itself.
 */
package app.picker

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import bg.ImageFileUtils
import bg.ImageSourceDialogFragment
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.IntentUtils
import com.zendelix.showcase.framework.BaseFragment
import app.annotation.MarkerAnnotation
import gd.LocationHelper
import java.util.Locale
import pe.CropImageDialogFragment
import app.dialog.DialogUtils
import app.viewmodel.ImagePickerViewModel
import alert.AlertDialogFragment
import app.dialog.BaseDialogFragment
import app.navigation.FragmentUtils
import app.permission.PermissionHelper

class ImagePickerFragment : BaseDialogFragment(),
    AlertDialogFragment.ConfirmDialogListener, BaseDialogFragment.Listener,
    CropImageDialogFragment.Listener, ImageSourceDialogFragment.Listener {

    private lateinit var viewModel: ImagePickerViewModel
    /**
     * Receives the chosen uri or images. With no listener, `== true` is false, so every uri falls
     * through to the view model.
     */
    @BaseFragment.Retained private var listener: ImagePickerListener? = null
    /**
     * Target of the current camera capture. It is set just before the camera starts, saved in
     * onSaveInstanceState and restored in onCreate, so a result that arrives after recreation
     * still finds it.
     */
    private var imageUri: Uri? = null
    /**
     * View of the source dialog that asked for the camera, kept only until the permission result
     * passes it to PermissionHelper.
     */
    private var fragmentView: View? = null

    interface ImagePickerListener {
        /**
         * Returning true means the listener took the uri and the picker closes; false routes the
         * uri to the view model instead.
         */
        fun onImageUriSelected(fragment: ImagePickerFragment, uri: Uri, location: Location?): Boolean
        fun onImagesChosen(fragment: ImagePickerFragment, images: List<Image>)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment has no view of its own; everything the user sees comes from child dialogs.
        return null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only on first creation, so a recreated fragment neither prompts again nor reopens the
        // source dialog.
        if (savedInstanceState == null) {
            DialogUtils.requestStoragePermission(this) { onStoragePermissionResult(it) }
        }

        // A non-null images list ends the flow: onImagesPicked reports it to the listener and
        // dismisses.
        viewModel.images.observe(getLifecycleOwner(), Observer {
            onImagesPicked(it)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ImagePickerViewModel::class.java)

        if (savedInstanceState != null) {
            val uri = savedInstanceState.getString(EXTRA_IMAGE_URI)
            imageUri = if (uri != null) Uri.parse(uri) else null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        PermissionHelper.onCameraPermissionResult(
            requireContext(), requestCode, permissions, grantResults, fragmentView,
            com.zendelix.skyline.R.drawable.ic_skyline_camera, R.string.dialog_enableCamera
        ) { onCameraPermissionResult(it) }

        // Cleared after its single use so the source dialog's view is not held on to.
        fragmentView = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            // Maps each original uri to its cache copy; LinkedHashMap keeps the picked order for
            // the crop dialog.
            val imageMap = LinkedHashMap<Uri, Uri>()
            val clipData = data?.clipData
            // Multi-select results arrive as clip data. An item is left out when its type is
            // unsupported or the copy returns null, so the map can hold fewer entries than were
            // picked.
            if (clipData != null && clipData.itemCount > 0) {
                for (i in 0 until clipData.itemCount) {
                    clipData.getItemAt(i).uri?.let { uri ->
                        val mimeTypeOk = isSupportedImageType(uri)
                        if (mimeTypeOk) {
                            val targetUri = ImageFileUtils.copyToCache(this, getFileName(uri))
                            if (targetUri != null)
                                imageMap[uri] = targetUri
                        }
                    }
                }

                val cropDialog = CropImageDialogFragment.newInstance(imageMap)
                showChildDialog(cropDialog, TAG_COPY_FILE_DIALOG)
            } else {
                // Single pick: the uri comes in data, and nothing is shown unless it exists, has a
                // supported type and copies successfully.
                data?.data?.let { uri ->
                    val mimeTypeOk = isSupportedImageType(data.data)
                    if (mimeTypeOk) {
                        val targetUri = ImageFileUtils.copyToCache(this, getFileName(uri))
                        targetUri?.let { target ->
                            val cropDialog = CropImageDialogFragment.newInstance(uri, target)
                            showChildDialog(cropDialog, TAG_COPY_FILE_DIALOG)
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // With no stored capture uri there is nothing to deliver, so the picker closes.
            imageUri?.let { uri ->
                if (listener?.onImageUriSelected(this, uri, LocationHelper.lastKnownLocation(requireContext())) == true) {
                    // Permission on the capture uri is revoked on both branches, once the listener
                    // has seen it.
                    ImageFileUtils.revokePermission(requireContext(), uri)
                    dismiss()
                } else {
                    ImageFileUtils.revokePermission(requireContext(), uri)

                    viewModel.addImageUri(uri)
                }
            } ?: dismiss()
        } else {
            // Everything else gets dismissed
            dismiss()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        imageUri?.let {
            outState.putString(EXTRA_IMAGE_URI, it.toString())
        }
    }

    override fun onGalleryRequested(fragment: ImageSourceDialogFragment) {
        launchGalleryPicker()
    }

    override fun onCropResult(fragment: CropImageDialogFragment, image: Uri?) {
        if (image == null) {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_LONG).show()
            // A failed crop tells the user and ends the whole picker.
            dismiss()
        } else {
            // Cropped images are offered with a null location, unlike camera shots, which get the
            // last known one.
            if (listener?.onImageUriSelected(this, image, null) == true) {
                dismiss()
            } else {
                viewModel.addImageUri(image)
            }
        }
    }

    override fun onIdsSelected(fragment: ImageSourceDialogFragment, ids: List<String>) {
        viewModel.selectIds(ids)
    }

    override fun onCameraRequested(fragment: ImageSourceDialogFragment) {
        fragmentView = fragment.view
        requestCamera()
    }

    override fun onChoiceDialogResult(fragment: AlertDialogFragment, which: Int) {
        if (TAG_ADD_IMAGE_DIALOG == fragment.tag) {
            when (which) {
                CHOICE_CAMERA -> {
                    requestCamera()
                }

                CHOICE_GALLERY -> {
                    launchGalleryPicker()
                }
            }
        }
    }

    override fun onChildDismissed(fragment: BaseDialogFragment?) {
        // Only the source and picker dialogs end the whole picker; the crop dialog's result comes
        // through onCropResult instead.
        if (fragment?.tag == TAG_ADD_IMAGE_DIALOG || fragment?.tag == TAG_IMAGE_PICKER_DIALOG)
            dismiss()
    }

    // Private

    private fun onStoragePermissionResult(granted: Boolean) {
        if (!granted) {
            FragmentUtils.showDialog(this, tag = TAG_ADD_IMAGE_DIALOG)
        } else {
            // Both options default to true when the fragment has no arguments, for example when it
            // is built without newInstance.
            val showOwnImages = arguments?.getBoolean(ARG_SHOW_OWN_IMAGES, true) ?: true
            val packageManager = context?.packageManager
            val hasCamera = packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
            // The source dialog is skipped only when own images are hidden and the device has no
            // camera at all. For example, false and no camera opens the gallery directly.
            if (showOwnImages || hasCamera) {
                val allowMultiple = arguments?.getBoolean(ARG_MULTIPLE_SELECTION_ALLOWED, true) ?: true
                showChildDialog(ImageSourceDialogFragment.newInstance(showOwnImages, allowMultiple), TAG_ADD_IMAGE_DIALOG)
            } else {
                launchGalleryPicker()
            }
        }
    }

    private fun onCameraPermissionResult(permissionGranted: Boolean) {
        if (permissionGranted) {
            if (PermissionHelper.requestCameraPermission(this))
                launchCameraCapture()
        }
    }

    private fun onImagesPicked(images: List<Image>?) {
        if (images != null) {
            listener?.onImagesChosen(this, images)
            dismiss()
        }
    }

    private fun requestCamera() {
        // Capture starts only when PermissionHelper reports the permission as already held;
        // otherwise onRequestPermissionsResult takes over.
        if (PermissionHelper.requestCameraPermission(this))
            launchCameraCapture()
    }

    private fun launchCameraCapture() {
        // The uri is stored before the camera starts, because the REQUEST_CAMERA branch reads it
        // from imageUri rather than from the returned intent.
        ImageFileUtils.createImageUri(this).let { uri ->
            imageUri = uri
            ImageFileUtils.startCameraIntent(this, uri, REQUEST_CAMERA)
        }
    }

    private fun launchGalleryPicker() {
        startActivityForResult(IntentUtils.createGetContentIntent("", "image/*"), REQUEST_GALLERY)
    }

    private fun getFileName(uri: Uri): String? {
        // Takes the last path segment, so a path /media/images/42 gives 42. A uri without a path
        // gives null.
        return uri.path?.substringAfterLast("/")
    }

    private fun isSupportedImageType(uri: Uri?): Boolean {
        if (uri == null) return false
        // Lowercased with Locale.ROOT, so IMAGE/PNG still matches. A missing context or an unknown
        // type counts as unsupported.
        val mimeType = context?.contentResolver?.getType(uri)?.toLowerCase(Locale.ROOT) ?: return false
        return mimeType == "image/jpeg" || mimeType == "image/jpg" || mimeType == "image/png"
    }

    companion object {
        private const val EXTRA_IMAGE_URI = "image_uri"
        private const val TAG_COPY_FILE_DIALOG = "copy_file_dialog"

        private const val ARG_SHOW_OWN_IMAGES = "show_own_images"
        private const val ARG_MULTIPLE_SELECTION_ALLOWED = "multiple_selection_allowed"

        /**
         * These request codes separate the two activity results in onActivityResult.
         */
        private const val REQUEST_CAMERA = 1
        private const val REQUEST_GALLERY = 2

        /**
         * Indexes of the fallback choice dialog's buttons, matched in onChoiceDialogResult.
         */
        private const val CHOICE_CAMERA = 0
        private const val CHOICE_GALLERY = 1

        private const val TAG_IMAGE_PICKER_DIALOG = "image_picker_dialog"
        private const val TAG_ADD_IMAGE_DIALOG = "add_image_dialog"

        @MarkerAnnotation fun newInstance(
            showOwnImages: Boolean = true,
            multipleSelectionAllowed: Boolean = true): ImagePickerFragment = ImagePickerFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_SHOW_OWN_IMAGES, showOwnImages)
                putBoolean(ARG_MULTIPLE_SELECTION_ALLOWED, multipleSelectionAllowed)
            }
        }
    }
}
