/*
 * Hosts a discover page and a community page in one container and switches between them with a
 * two-tab TabLayout by showing one child and hiding the other. Each child is first looked up by
 * tag, so a child the fragment manager already holds is reused rather than added twice. The
 * selected tab index comes from the field, then saved state, then arguments, with -1 meaning not
 * yet chosen. After DialogUtils.onResult supplies a Boolean treated as the authentication state,
 * applyDefaultTab selects a tab, and the tab listener shows its page. Opening the community page
 * also needs that Boolean to be true; otherwise the view falls back to the first tab and navigates
 * to the community screen.
 */
package app.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.zendelix.navigation.R
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.framework.ThemeUtils
import app.binding.ViewBinder
import ui.discover.DiscoverCommunityFragment
import discover.DiscoverPageFragment
import extensions.children
import extensions.isActive
import fragments.FragmentType
import app.navigation.FragmentUtils
import app.dialog.DialogUtils
import resource.ResourceUtils
import com.zendelix.alpeadriatrail.R as AppR

class DiscoverTabsFragment : BaseModuleFragment() {

    /**
     * Both pages are found by tag or newly added in onCreateView; they stay null when no child
     * exists and isActive() is false.
     */
    var discoverFragment: DiscoverPageFragment? = null
    var communityFragment: DiscoverCommunityFragment? = null
    var appBar: AppBarLayout? = null
    var tabLayout: TabLayout? = null
    /**
     * -1 means no choice yet, and applyDefaultTab then picks 0 or 1; otherwise it holds the last
     * selected position.
     */
    var selectedTabIndex: Int? = null

    override fun hasTabs() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isEmbedded().not()) {
            Analytics.trackScreen(Analytics.Screen.DISCOVER)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binder = ViewBinder.inflate(
            AppR.layout.fragment_discover_page_module,
            inflater,
            container
        )

        appBar = binder.findViewById(AppR.id.app_bar)
        val toolbar: Toolbar = binder.findViewById(AppR.id.toolbar)
        setupToolbar(toolbar)

        val context = requireContext()
        val logoResourceId = ResourceUtils.getResourceId(
            context,
            "discover__header_logo",
            "drawable"
        )
        // A resource id of 0 is treated as no such drawable, and the plain toolbar is kept.
        if (logoResourceId != 0) {
            // Try to set a logo if the "discover__header_logo" drawable is available
            toolbar.title = ""
            val imageView = ImageView(context).apply {
                setImageResource(logoResourceId)
                adjustViewBounds = true
            }
            toolbar.addView(imageView, Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }

        discoverFragment =
            childFragmentManager.findFragmentByTag(DISCOVER_PAGE_FRAGMENT) as? DiscoverPageFragment
        if (discoverFragment == null && isActive()) {
            val newDiscoverFragment = DiscoverPageFragment()
            // commit is asynchronous, so the field is set right away to let showFragment use the
            // child before the transaction runs; both pages share the container and only
            // visibility differs.
            childFragmentManager.beginTransaction()
                .add(
                    AppR.id.fragment_container,
                    newDiscoverFragment,
                    DISCOVER_PAGE_FRAGMENT
                )
                .commit()
            discoverFragment = newDiscoverFragment
        }

        communityFragment =
            childFragmentManager.findFragmentByTag(COMMUNITY_FRAGMENT) as? DiscoverCommunityFragment
        if (communityFragment == null && isActive()) {
            val newCommunityFragment = DiscoverCommunityFragment()
            childFragmentManager.beginTransaction()
                .add(
                    AppR.id.fragment_container,
                    newCommunityFragment,
                    COMMUNITY_FRAGMENT
                )
                .commit()
            communityFragment = newCommunityFragment
        }

        tabLayout = binder.findViewById(AppR.id.tab_layout)
        // Tab tags equal the fragment tags, and showFragment compares them to decide which page to
        // show.
        tabLayout?.newTab()
            ?.setText(R.string.home)
            ?.setTag(DISCOVER_PAGE_FRAGMENT)
            ?.let { tabLayout?.addTab(it) }
        tabLayout?.newTab()
            ?.setText(R.string.community)
            ?.setTag(COMMUNITY_FRAGMENT)
            ?.let { tabLayout?.addTab(it) }
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showFragment(tab.tag)
                // Keeps the old index if the layout is gone.
                selectedTabIndex = tabLayout?.selectedTabPosition ?: selectedTabIndex
            }

            // Reselecting shows the page again, so selecting an already selected tab still applies
            // its page.
            override fun onTabReselected(tab: TabLayout.Tab) {
                showFragment(tab.tag)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })
        // The field wins when this instance already had a view; otherwise saved state counts only
        // if >= 0, then arguments. Example: saved 1 gives 1; saved -1 and no argument gives -1.
        selectedTabIndex = selectedTabIndex
            ?: savedInstanceState?.getInt(CURRENT_TAB_INDEX, -1)?.takeIf { it >= 0 }
            ?: arguments?.getInt(CURRENT_TAB_INDEX, -1) ?: -1
        DialogUtils.onResult(this) { applyDefaultTab(it) }

        registerContentView(binder.root)

        return binder.root
    }

    private fun showFragment(tag: Any?) {
        if (isActive().not()) {
            return
        }

        // Does nothing until the discover page exists; with no community page, every tag shows the
        // discover page.
        val discoverFragment = discoverFragment ?: return
        val communityFragment = communityFragment

        if (tag == DISCOVER_PAGE_FRAGMENT || communityFragment == null) {
            childFragmentManager.beginTransaction().apply {
                show(discoverFragment)
                communityFragment?.let { hide(it) }
            }.commit()

            updateAppBarChildren()
        } else {
            // The community page waits for the Boolean from DialogUtils.onResult before it is
            // shown.
            DialogUtils.onResult(this) { showTabContent(communityFragment, discoverFragment, it) }
        }
    }

    fun showTabContent(
        communityFragment: DiscoverCommunityFragment,
        discoverFragment: DiscoverPageFragment,
        isAuthenticated: Boolean,
    ) {
        if (isAuthenticated) {
            childFragmentManager.beginTransaction()
                .show(communityFragment)
                .hide(discoverFragment)
                .commit()

            updateAppBarChildren()
        } else {
            // Selecting tab 0 runs the listener, which shows the discover page again; the user signs
            // in from the community section.
            tabLayout?.getTabAt(0)?.select()

            FragmentUtils.navigateTo(
                this,
                type = FragmentType.COMMUNITY
            )
        }
    }

    private fun applyDefaultTab(isAuthenticated: Boolean) {
        if (selectedTabIndex == -1) {
            // Example: with the resource true and isAuthenticated true the index becomes 1; if
            // either is false it becomes 0.
            selectedTabIndex = if (resources.getBoolean(R.bool.discover__default_to_community_tab) && isAuthenticated) 1 else 0
        }

        // select() reaches onTabSelected, or onTabReselected when the tab is already current, so
        // the page is shown in both cases.
        tabLayout?.getTabAt(selectedTabIndex ?: 0)?.select()
    }

    /**
     * Updates the elevation of all app bar's children.
     */
    fun updateAppBarChildren() {
        // Called after every page switch, so the app bar children get the same elevation whichever
        // page is visible.
        appBar?.children?.forEach {
            ThemeUtils.setElevation(it, 21)
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        // Null is saved as -1, which the restore logic in onCreateView treats as no choice.
        outState.putInt(CURRENT_TAB_INDEX, selectedTabIndex ?: -1)

        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * The same key is read from saved state and from arguments.
         */
        const val CURRENT_TAB_INDEX = "current_tab_index"

        /**
         * Each value is both the fragment-manager tag and the tab tag.
         */
        const val DISCOVER_PAGE_FRAGMENT = "discover_page_fragment"
        const val COMMUNITY_FRAGMENT = "community_fragment"
    }
}
