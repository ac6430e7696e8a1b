/*
 * Builds a vertical section in code: an optional header text with a start icon, a frame that holds
 * a child list, and an optional button. Builder puts the title, icon and flags into the fragment's
 * arguments and keeps the list builder in a plain field. onCreateView turns that list builder into
 * a child fragment added under a fixed tag. Header and button taps go to the parent fragment when
 * it implements Listener. Without such a parent the taps only fold the body, and only when the
 * section is collapsible.
 */
package lists

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.zendelix.alpeadriatrail.R as AppR
import com.zendelix.navigation.R
import com.zendelix.showcase.framework.BaseFragment

/**
 * A titled section around an [OoiListFragment]: a header with icon and title (tapping it folds
 * the section when collapsible) and a "show all" button. Taps go to the parent [Listener].
 */
class SectionFragment : BaseFragment() {

    /**
     * The parent fragment implements this; each callback passes the section so one parent can tell
     * several sections apart.
     */
    interface Listener {
        fun onShowMoreClicked(fragment: SectionFragment)
        fun onTitleClicked(fragment: SectionFragment)
    }

    class Builder {
        private val args = Bundle()
        /**
         * This is kept outside the arguments bundle and handed over by build(), so it is not part
         * of the saved fragment state.
         */
        private var content: OoiListFragment.Builder? = null

        fun title(title: String) = apply { args.putString(ARG_TITLE, title) }
        fun icon(@DrawableRes icon: Int) = apply { args.putInt(ARG_ICON, icon) }
        fun showsHeader(shows: Boolean) = apply { args.putBoolean(ARG_HEADER, shows) }
        fun showsMoreButton(shows: Boolean) = apply { args.putBoolean(ARG_MORE, shows) }
        fun collapsible(collapsible: Boolean) = apply { args.putBoolean(ARG_COLLAPSIBLE, collapsible) }
        fun content(content: OoiListFragment.Builder) = apply { this.content = content }

        fun build() = SectionFragment().also { f ->
            f.arguments = args
            f.pendingContent = content
        }
    }

    /** The list to add on the first view creation; restored instances find theirs by tag. */
    private var pendingContent: OoiListFragment.Builder? = null

    /**
     * Looked up on every tap instead of stored; it is null when there is no parent or the parent
     * does not implement Listener, and the tap is then not forwarded.
     */
    private val listener get() = parentFragment as? Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = inflater.context
        // Converts 16 dp to pixels; at density 2.0, pad is 32 px, and the icon gap and header
        // bottom padding are 16 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // The fixed id is the container the child list is added to, and a restored list
        // re-attaches to it.
        val body = FrameLayout(context).apply { id = AppR.id.fragment_container }
        if (args.getBoolean(ARG_HEADER)) {
            root.addView(TextView(context).apply {
                text = args.getString(ARG_TITLE)
                // When no icon was set, the argument reads as 0, which places no drawable.
                setCompoundDrawablesRelativeWithIntrinsicBounds(args.getInt(ARG_ICON), 0, 0, 0)
                compoundDrawablePadding = pad / 2
                gravity = Gravity.CENTER_VERTICAL
                setPadding(pad, pad, pad, pad / 2)
                setOnClickListener {
                    // Switches between VISIBLE and GONE only for collapsible sections; the title
                    // callback fires either way.
                    if (args.getBoolean(ARG_COLLAPSIBLE)) body.visibility = if (body.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    listener?.onTitleClicked(this@SectionFragment)
                }
            })
        }
        root.addView(body)
        if (args.getBoolean(ARG_MORE)) {
            root.addView(Button(context).apply {
                setText(R.string.all)
                setOnClickListener { listener?.onShowMoreClicked(this@SectionFragment) }
            })
        }
        // A restored list re-attaches itself to the container; a new one is added once.
        if (childFragmentManager.findFragmentByTag(TAG_CONTENT) == null) {
            // Runs only when no child holds the tag; on a restored instance pendingContent is null
            // because it was not saved, so nothing is built.
            pendingContent?.build()?.let { childFragmentManager.beginTransaction().add(AppR.id.fragment_container, it, TAG_CONTENT).commit() }
        }
        // Cleared so a later view recreation cannot build a second list from the same builder.
        pendingContent = null
        return root
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()

        private const val ARG_TITLE = "title"
        private const val ARG_ICON = "icon"
        private const val ARG_HEADER = "shows_header"
        private const val ARG_MORE = "shows_more"
        private const val ARG_COLLAPSIBLE = "collapsible"
        /**
         * The tag onCreateView looks up to decide whether a list child already exists.
         */
        private const val TAG_CONTENT = "section_content"
    }
}
