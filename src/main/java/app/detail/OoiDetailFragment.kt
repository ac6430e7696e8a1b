package app.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.DialogUtils
import app.offline.SaveOfflineDialog
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.offline.SaveOfflineService
import detail.DetailAction
import navigation.Screens

/** Detail screen of one content object, opened from snippet lists and the map. */
open class OoiDetailFragment : BaseModuleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                setPadding(padding, padding, padding, padding)
                text = requireArguments().getString(ARG_TITLE) ?: requireArguments().getString(ARG_ID)
            })
            addView(Button(context).apply {
                id = R.id.button_save_offline
                setText(R.string.content_save_offline)
                setOnClickListener { saveOffline() }
            })
        }
    }

    /** The content's save-offline action: with offline access, saves it and shows the progress. */
    private fun saveOffline() {
        val id = requireArguments().getString(ARG_ID) ?: return
        DialogUtils.requestOfflineAccess(this) { hasAccess ->
            if (hasAccess) {
                SaveOfflineService.saveContent(requireContext(), id)
                SaveOfflineDialog.newInstance().show(childFragmentManager, "save_offline_dialog")
            } else {
                Screens.showPaywall(this, DetailAction.Target(Screens.Target.SAVE_OFFLINE))
            }
        }
    }

    override fun moduleTitle(): String? = arguments?.getString(ARG_TITLE)

    companion object {
        const val ARG_ID = "ooi_id"
        const val ARG_TITLE = "module_title"

        @JvmStatic
        fun newInstance(snippet: OoiSnippet): OoiDetailFragment = newInstance(snippet.id, snippet.title)

        @JvmStatic
        fun newInstance(id: String?, title: String?): OoiDetailFragment = OoiDetailFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, id)
                putString(ARG_TITLE, title)
            }
        }
    }
}
