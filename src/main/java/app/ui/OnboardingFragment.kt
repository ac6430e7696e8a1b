/*
 * Shows a dialog titled with the app name and a single OK button, and records in private shared
 * preferences that it has been seen once it is dismissed by any means. Callers check shouldShow
 * before creating it with newInstance; the flag is only read and written through this companion.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialog.BaseDialogFragment
import com.zendelix.navigation.R

/** The welcome dialog shown once after the first start; closing it marks the onboarding done. */
class OnboardingFragment : BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.app_name)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    override fun onDismiss(dialog: DialogInterface) {
        // Without an attached context nothing is written, so the dialog is offered again on the
        // next check.
        context?.let { markShown(it) }
        super.onDismiss(dialog)
    }

    companion object {
        private const val PREFS = "onboarding"
        private const val KEY_SHOWN = "onboarding_shown"

        private fun markShown(context: Context) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOWN, true).apply()

        @JvmStatic
        fun shouldShow(context: Context): Boolean =
            !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SHOWN, false)

        @JvmStatic
        fun newInstance(): OnboardingFragment = OnboardingFragment()
    }
}
