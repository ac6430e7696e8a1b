/*
 * Shows a short alert for one FragmentUtils.Type, titled from the type's enum name, whose OK
 * button dismisses it. newInstance stores the config's enum names as strings in the arguments, and
 * onCreateDialog reads the type back by name.
 */
package app.detail

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialog.BaseDialogFragment
import app.navigation.FragmentUtils

/** Short information about a feature ([Config.type]) with one button doing [Config.action]. */
class InfoDialog : BaseDialogFragment() {
    enum class Action { DISMISS }

    data class Config(val type: FragmentUtils.Type, val action: Action)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        /**
         * Needs arguments built by newInstance: a missing type fails on the non-null assertion, an
         * unknown name in valueOf.
         */
        val type = FragmentUtils.Type.valueOf(requireArguments().getString(ARG_TYPE)!!)
        /**
         * The title is the enum name in lower case with spaces for underscores and a capital first
         * letter, so a type named MY_MAP reads "My map".
         */
        return AlertDialog.Builder(requireContext())
            .setTitle(type.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() })
            .setPositiveButton(android.R.string.ok) { _, _ -> dismiss() }
            .create()
    }

    companion object {
        private const val ARG_TYPE = "type"
        private const val ARG_ACTION = "action"

        @JvmStatic
        fun newInstance(config: Config): InfoDialog = InfoDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_TYPE, config.type.name)
                putString(ARG_ACTION, config.action.name)
            }
        }
    }
}
