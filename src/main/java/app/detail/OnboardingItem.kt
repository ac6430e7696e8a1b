/*
 * Shows onboarding pages one dialog at a time. The entries live in the arguments as two parallel
 * string arrays of enum names, and the current page index comes from saved state or the arguments.
 * A non-last page's OK replaces this dialog with a new instance for the next page under the same
 * tag. Only the last page can post the open-feature result to the parent fragment manager.
 */
package app.detail

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialog.BaseDialogFragment
import app.navigation.FragmentUtils

/**
 * Dialog introducing one or more features, one page after the other. A page with
 * [Action.OPEN_FEATURE] offers to open the feature; the answer goes to the parent as a dialog
 * result under the key [RESULT_OPEN_FEATURE].
 */
class OnboardingItem : BaseDialogFragment() {
    enum class Action { NONE, OPEN_FEATURE }

    data class Entry @JvmOverloads constructor(val feature: FragmentUtils.OnboardingFeature, val action: Action = Action.NONE)

    private val entries: List<Entry>
        get() {
            val args = requireArguments()
            val features = args.getStringArray(ARG_FEATURES) ?: emptyArray()
            val actions = args.getStringArray(ARG_ACTIONS) ?: emptyArray()
            /**
             * Rebuilt on each access. Both arrays come from newInstance with one action per
             * feature, and an unknown name makes valueOf throw.
             */
            return features.indices.map { Entry(FragmentUtils.OnboardingFeature.valueOf(features[it]), Action.valueOf(actions[it])) }
        }

    private var page = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // There must be at least one entry, since page 0 is read even then.
        val entry = entries[page]
        // With three entries, page 2 is the last one and gets the closing buttons.
        val last = page == entries.lastIndex
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(entry.feature.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() })
        if (!last) {
            builder.setPositiveButton(android.R.string.ok) { _, _ -> showPage(page + 1) }
        } else if (entry.action == Action.OPEN_FEATURE) {
            // The result bundle holds one feature name as a string under the ARG_FEATURES key.
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                parentFragmentManager.setFragmentResult(RESULT_OPEN_FEATURE, Bundle().apply { putString(ARG_FEATURES, entry.feature.name) })
            }
            builder.setNegativeButton(android.R.string.cancel, null)
        } else {
            builder.setPositiveButton(android.R.string.ok, null)
        }
        return builder.create()
    }

    private fun showPage(index: Int) {
        val next = newInstance(entries)
        next.page = index
        // onCreate sets page from the arguments, so the index has to be there or the new dialog
        // would start again at 0.
        next.arguments!!.putInt(STATE_PAGE, index)
        next.show(parentFragmentManager, tag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state comes first, so a recreated dialog keeps its page. A fresh one reads the
        // index from the arguments, which is 0 when it is absent.
        page = savedInstanceState?.getInt(STATE_PAGE) ?: requireArguments().getInt(STATE_PAGE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_PAGE, page)
    }

    companion object {
        const val RESULT_OPEN_FEATURE = "onboarding_open_feature"
        const val ARG_FEATURES = "features"
        private const val ARG_ACTIONS = "actions"
        private const val STATE_PAGE = "page"

        @JvmStatic
        fun newInstance(entries: List<Entry>): OnboardingItem = OnboardingItem().apply {
            arguments = Bundle().apply {
                putStringArray(ARG_FEATURES, entries.map { it.feature.name }.toTypedArray())
                putStringArray(ARG_ACTIONS, entries.map { it.action.name }.toTypedArray())
            }
        }
    }
}
