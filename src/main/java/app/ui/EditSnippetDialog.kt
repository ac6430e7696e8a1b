/*
 * Shows a toolbar with the module title and a back arrow that pops the navigator, above a frame
 * that hosts one snippet list as a child fragment. newInstance puts the list configuration and
 * title into the arguments and also keeps a built list in memory. The view uses that list when
 * present and otherwise rebuilds one from the arguments.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseModuleFragment

/** A titled screen with one snippet list, e.g. to edit the entries of a list. */
class EditSnippetDialog : BaseModuleFragment() {
    /**
     * Set only by newInstance and never saved, so it is null after the fragment is recreated, and
     * the list is then rebuilt from the arguments bundle.
     */
    private var pendingList: SnippetListFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val toolbar = Toolbar(context).apply {
            title = arguments?.getString("module_title")
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { navigator().pop() }
        }
        val frame = FrameLayout(context).apply { id = CONTAINER_ID }
        // The list is added only when the container is empty, so a recreated view reuses the child
        // fragment the manager restored instead of stacking a second list.
        if (childFragmentManager.findFragmentById(CONTAINER_ID) == null) {
            childFragmentManager.beginTransaction()
                .add(CONTAINER_ID, pendingList ?: SnippetListFragment.configFromBundle(arguments).build()).commit()
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            // A height of 0 with weight 1 makes the list fill the space left below the toolbar.
            addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    companion object {
        /**
         * Generated once per process, so every instance of this screen uses the same container id.
         */
        private val CONTAINER_ID = View.generateViewId()

        @JvmStatic
        fun newInstance(title: String, list: SnippetListFragment.ListConfig): EditSnippetDialog = EditSnippetDialog().apply {
            arguments = list.toBundle().apply { putString("module_title", title) }
            pendingList = list.build()
        }
    }
}
