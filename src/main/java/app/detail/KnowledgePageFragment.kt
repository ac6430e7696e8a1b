package app.detail

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.dialog.BaseDialogFragment
import app.navigation.FragmentUtils
import login.LoginSource
import modules.ModuleNavigation
import java.io.Serializable

/** A help page shown as a dialog; its button does the page's [Action]. */
class KnowledgePageFragment : BaseDialogFragment() {
    enum class Action { LOGIN, MAP_LOCK, OPEN_HUAWEI_SETTINGS }

    data class Data(val page: ModuleNavigation.KnowledgePage, val action: Action) : Serializable

    private val data: Data get() = requireArguments().getSerializable(ARG_DATA) as Data

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val data = data
        return AlertDialog.Builder(requireContext())
            .setTitle(data.page.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() })
            .setPositiveButton(android.R.string.ok) { _, _ -> perform(data.action) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun perform(action: Action) {
        when (action) {
            Action.LOGIN -> parentFragment?.let { FragmentUtils.openLoginScreen(it, false, LoginSource.COMMUNITY) }
            // The page only explains the map lock; it is switched on by recording itself.
            Action.MAP_LOCK -> dismiss()
            // Battery optimisation must be lifted in the app's system settings on these devices.
            Action.OPEN_HUAWEI_SETTINGS -> startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().packageName, null))
            )
        }
    }

    companion object {
        private const val ARG_DATA = "knowledge_page"

        @JvmStatic
        fun newInstance(data: Data): KnowledgePageFragment = KnowledgePageFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_DATA, data) }
        }
    }
}
