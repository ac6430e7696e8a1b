package dialogs

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.dialog.BaseDialogFragment
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.Document

/** Offers to open a PDF document in the device's PDF viewer. */
class PdfDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE) ?: getString(R.string.document))
            .setMessage(args.getString(ARG_URL))
            .setPositiveButton(R.string.view) { _, _ -> open(args.getString(ARG_URL)) }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    private fun open(url: String?) {
        url ?: return
        try {
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf"))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_URL = "url"

        @JvmStatic
        fun newInstance(document: Document) = PdfDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, document.title)
                putString(ARG_URL, document.url)
            }
        }
    }
}
