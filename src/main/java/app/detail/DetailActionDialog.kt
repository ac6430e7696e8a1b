package app.detail

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialog.BaseDialogFragment
import java.io.Serializable

/** Explains an element of a detail screen (found by [Request.key]); [Action.INFO] only informs. */
class DetailActionDialog : BaseDialogFragment() {
    enum class Action { INFO, DISMISS }

    data class Request(val key: String, val action: Action) : Serializable

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val request = requireArguments().getSerializable(ARG_REQUEST) as Request
        val context = requireContext()
        // A string resource named like the key holds the help text when the app has one.
        val textId = context.resources.getIdentifier(request.key, "string", context.packageName)
        return AlertDialog.Builder(context)
            .setMessage(if (textId != 0) context.getString(textId) else request.key)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        private const val ARG_REQUEST = "request"

        @JvmStatic
        fun newInstance(request: Request): DetailActionDialog = DetailActionDialog().apply {
            arguments = Bundle().apply { putSerializable(ARG_REQUEST, request) }
        }
    }
}
