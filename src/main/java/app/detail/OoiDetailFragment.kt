/*
 * Shows one content object in a column built in code: text views, a save-offline button and a
 * loading view. onCreateView starts load, which fetches the object by its id and keeps it in
 * detailed. It then fills the texts if the same view is still shown, or offers a reload on
 * failure. The save button asks for offline access, then either starts saving and shows a progress
 * dialog or opens the paywall.
 */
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
import app.snippet.views.DurationText
import app.snippet.views.ElevationText
import app.snippet.views.LengthText
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.offline.SaveOfflineService
import detail.DetailAction
import navigation.Screens

/** Detail screen of one content object, opened from snippet lists and the map: loads the object and shows it. */
open class OoiDetailFragment : BaseModuleFragment() {
    /** The loaded object, null until it loaded. */
    var detailed: OoiDetailed? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 16 dp in pixels: at density 2.0 the sides get 32 px and top and bottom 8 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val column = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            for (viewId in listOf(R.id.title, R.id.text_category, R.id.text_description, R.id.text_length, R.id.text_duration, R.id.text_ascent)) {
                addView(TextView(context).apply { id = viewId; setPadding(padding, padding / 4, padding, padding / 4) })
            }
            // Until the object loads, the title shows the passed title, or the id when there is
            // none.
            findViewById<TextView>(R.id.title).text = requireArguments().getString(ARG_TITLE) ?: requireArguments().getString(ARG_ID)
            addView(Button(context).apply {
                id = R.id.button_save_offline
                setText(R.string.content_save_offline)
                setOnClickListener { saveOffline() }
            })
            addView(LoadingStateView(context).apply { id = R.id.loading_state; state = LoadingStateView.State.BUSY })
        }
        load(column)
        return column
    }

    private fun load(view: View) {
        // Without an id nothing loads and the loading view stays busy.
        val id = requireArguments().getString(ARG_ID) ?: return
        oax().contents().loadOois(listOf(id)).async { result ->
            val ooi = result?.firstOrNull()
            // Stored even when the result is null or the view has gone.
            detailed = ooi
            // The answer may come after this view was destroyed or replaced, so only the view the
            // load was started for gets filled.
            if (this.view !== view) return@async
            val loading = view.findViewById<LoadingStateView>(R.id.loading_state)
            if (ooi == null) {
                loading.setMessage(getString(R.string.action_try_reload))
                // Reload marks the view busy again and repeats the load on the same view.
                loading.setOnReloadClickListener { loading.state = LoadingStateView.State.BUSY; load(view) }
                loading.state = LoadingStateView.State.ERRONEOUS
                return@async
            }
            loading.state = LoadingStateView.State.IDLE
            // Empty or null text hides its view, so missing fields take no space.
            fun show(viewId: Int, text: String?) = view.findViewById<TextView>(viewId).let { it.text = text; it.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE }
            show(R.id.title, ooi.title)
            show(R.id.text_category, ooi.category?.title)
            show(R.id.text_description, ooi.texts?.long)
            // A tour's metrics come as the object's "metrics" JSON.
            val metrics = (ooi as? Tour)?.get("metrics")?.let { ObjectMappers.getSharedMapper().convertValue(it, Metrics::class.java) }
            // Only a Tour yields metrics, so for other objects the length, duration and ascent
            // rows stay hidden.
            show(R.id.text_length, metrics?.let { LengthText.format(it.length) })
            // Uses the moving time, else the minimal time, else 0.0.
            show(R.id.text_duration, metrics?.duration?.let { DurationText.of(it.moving ?: it.minimal ?: 0.0).toText() })
            show(R.id.text_ascent, metrics?.elevation?.let { ElevationText.format(it.ascent) })
        }
    }

    /** The content's save-offline action: with offline access, saves it and shows the progress. */
    private fun saveOffline() {
        val id = requireArguments().getString(ARG_ID) ?: return
        // The callback gets true with access: the content is saved and its progress shown. Without
        // access the paywall opens for the save-offline target.
        DialogUtils.requestOfflineAccess(this) { hasAccess ->
            if (hasAccess) {
                SaveOfflineService.saveContent(requireContext(), id)
                // The progress dialog is a child of this fragment.
                SaveOfflineDialog.newInstance().show(childFragmentManager, "save_offline_dialog")
            } else {
                Screens.showPaywall(this, DetailAction.Target(Screens.Target.SAVE_OFFLINE))
            }
        }
    }

    /**
     * Null when no title was passed.
     */
    override fun moduleTitle(): String? = arguments?.getString(ARG_TITLE)

    companion object {
        const val ARG_ID = "ooi_id"
        const val ARG_TITLE = "module_title"

        // Opens the snippet's object with the snippet's title until it loads.
        @JvmStatic
        fun newInstance(snippet: OoiSnippet): OoiDetailFragment = newInstance(snippet.id, snippet.title)

        // Both values may be null, and a null id makes load and saveOffline return at once.
        @JvmStatic
        fun newInstance(id: String?, title: String?): OoiDetailFragment = OoiDetailFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, id)
                putString(ARG_TITLE, title)
            }
        }
    }
}
