/*
 * Shows a dialog with two battery settings entries and a cancel button; a tap starts the settings
 * intent that Intents builds for that entry.
 */
package com.zendelix.showcase.ixvavio

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zendelix.showcase.Intents

/** The track recorder's "more" menu: the battery settings that keep a recording alive. */
class IxvaVioOverflowDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // The list index given as which picks the entry, so labels and intents stay paired by
        // order.
        val entries = listOf(
            "Battery optimisation" to Intents.batteryOptimizationSettings(context),
            "Battery saver" to Intents.batterySaverSettings(context),
        )
        return AlertDialog.Builder(context)
            .setItems(entries.map { it.first }.toTypedArray()) { _, which -> startActivity(entries[which].second) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        /**
         * Lets Java call newInstance() statically.
         */
        @JvmStatic
        fun newInstance() = IxvaVioOverflowDialogFragment()
    }
}
