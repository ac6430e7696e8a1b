/*
 * Collects the app's menus, maps each item to a NavSection by its resource entry name, and turns a
 * selection into a fragment transaction in the container. Showing a section item clears the whole
 * back stack and replaces the container with a fresh section root, which carries the section's
 * enabled filters and any intent data in its arguments. Drawer screens and open() instead hand the
 * fragment to the NavigationListener, so it must be set before them. The checked item id and the
 * per-section filter sets are the state that saveState and restoreState carry across recreation.
 */
package appnavigation

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.ui.DiscoverTabsFragment
import app.ui.EditConditionFragment
import app.ui.IxvaVioModuleFragment
import app.ui.MapModuleFragment
import app.ui.MapSearchFragment
import app.ui.MyPageFragment
import app.ui.PeopleSearchFragment
import app.ui.TeamActivitiesFragment
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.showcase.framework.BaseModuleFragment
import helper.ActivityLauncher

/**
 * Keeps the app's navigation menus (bottom bar, drawer, footer) in one place, maps their items to
 * [NavSection]s and shows the section root fragment of the selected item in [containerId].
 */
class NavigationManager(
    private val activity: FragmentActivity,
    private val fragmentManager: FragmentManager,
    private val containerId: Int
) {
    fun interface OnMenuChangedListener {
        fun onMenuChanged(menu: Menu)
    }

    /**
     * Insertion order is lookup order: items() walks menus in the order added, so the first menu
     * holding a matching item wins. Re-adding a resource replaces its menu but keeps its place.
     */
    private val menus = LinkedHashMap<Int, Menu>()
    /**
     * Per section, the JSON text of each enabled filter; new section roots get it as
     * "enabled_filters".
     */
    private val filters = HashMap<NavSection, MutableSet<String>>()
    private var listener: BaseModuleFragment.NavigationListener? = null
    private var menuChangedListener: OnMenuChangedListener? = null
    /**
     * -1 until a section item is shown or restored.
     */
    private var currentItemId = -1

    fun setListener(listener: BaseModuleFragment.NavigationListener?) {
        this.listener = listener
    }

    fun setOnMenuChangedListener(listener: OnMenuChangedListener?) {
        menuChangedListener = listener
    }

    fun addMenu(menuRes: Int, menu: Menu) {
        menus[menuRes] = menu
    }

    val currentFragment: BaseModuleFragment?
        get() = fragmentManager.findFragmentById(containerId) as? BaseModuleFragment

    val backStackEntryCount: Int
        get() = fragmentManager.backStackEntryCount

    private fun items(): Sequence<Pair<Menu, MenuItem>> =
        menus.values.asSequence().flatMap { menu -> (0 until menu.size()).asSequence().map { menu to menu.getItem(it) } }

    /**
     * getResourceEntryName throws for ids that are no resources, e.g. items added in code; such
     * items get a null name and so no section.
     */
    private fun entryName(item: MenuItem): String? = runCatching { activity.resources.getResourceEntryName(item.itemId) }.getOrNull()

    private fun sectionOf(item: MenuItem): NavSection? {
        val name = entryName(item) ?: return null
        // First section in declaration order whose key occurs in the name, e.g.
        // "navigation_item_track_recorder" gives TRACK_RECORDER; a name holding two keys takes the
        // earlier constant.
        return NavSection.values().firstOrNull { name.contains(it.key) }
    }

    /** The screen of a drawer entry that belongs to no section; it opens on top of the current one. */
    private fun screenOf(item: MenuItem): BaseModuleFragment? = when (entryName(item)) {
        "menu_main_discover" -> DiscoverTabsFragment()
        "menu_main_people" -> PeopleSearchFragment.newInstance()
        "menu_main_team_activities" -> TeamActivitiesFragment.create()
        "menu_main_new_condition" -> EditConditionFragment.createFragment()
        else -> null
    }

    fun getSection(itemId: Int): NavSection? =
        items().map { it.second }.firstOrNull { it.itemId == itemId }?.let { sectionOf(it) }

    /**
     * Hidden items are skipped, so a section whose only item is hidden gives navigateTo no target
     * and it returns null.
     */
    fun findMenuItem(section: NavSection): MenuItem? =
        items().map { it.second }.firstOrNull { it.isVisible && sectionOf(it) == section }

    /**
     * Unlike findMenuItem, hidden items count here.
     */
    fun hasSection(section: NavSection): Boolean = items().any { sectionOf(it.second) == section }

    private fun createFragment(section: NavSection?, intent: Intent?): BaseModuleFragment? {
        val fragment: BaseModuleFragment = when (section) {
            NavSection.SEARCH -> MapSearchFragment.newInstance(null)
            NavSection.COMMUNITY -> MyPageFragment.newInstance()
            NavSection.TRACK_RECORDER -> IxvaVioModuleFragment.newInstance(activity)
            NavSection.ROUTE_PLANNER -> MapModuleFragment()
            // An item without a section shows nothing.
            null -> return null
        }
        // Adds to the arguments the factory already set.
        val args = fragment.arguments ?: Bundle()
        filters[section]?.let { args.putStringArrayList("enabled_filters", ArrayList(it)) }
        // intent_data is put only when extractIntentData returns a bundle.
        intent?.let { ActivityLauncher.extractIntentData(it) }?.let { args.putBundle("intent_data", it) }
        fragment.arguments = args
        return fragment
    }

    /** Replaces the whole content with the root fragment of the item's section. */
    fun showItem(item: MenuItem): MenuItem? = show(item, null)

    private fun show(item: MenuItem, intent: Intent?): MenuItem? {
        // A drawer screen opens through the listener and keeps the current selection; without a
        // listener nothing opens and null is returned.
        screenOf(item)?.let { screen -> return listener?.let { it.openFragment(screen, intent, null); item } }
        val fragment = createFragment(sectionOf(item), intent) ?: return null
        // After the state is saved a commit would throw, so the selection is refused with null and
        // the built fragment is dropped.
        if (fragmentManager.isStateSaved) return null
        // Pops every back stack entry, so the new root is the only screen left.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentManager.beginTransaction().replace(containerId, fragment).commit()
        // The checked item changes only once the transaction is queued.
        currentItemId = item.itemId
        item.isChecked = true
        return item
    }

    fun selectItem(itemId: Int): MenuItem? =
        items().map { it.second }.firstOrNull { it.itemId == itemId }?.let { show(it, null) }

    fun navigateTo(section: NavSection, intent: Intent?): MenuItem? =
        findMenuItem(section)?.let { show(it, intent) }

    /** Opens the section root on top of the current back stack, without changing the selection. */
    fun open(section: NavSection, intent: Intent?): Boolean {
        val fragment = createFragment(section, intent) ?: return false
        // Needs a listener; unlike show(), it keeps the back stack and the checked item.
        val l = listener ?: return false
        l.openFragment(fragment, intent, null)
        return true
    }

    fun openMenu(menu: com.zendelix.sdk.objects.project.menu.Menu): Pair<Boolean, MenuItem>? {
        // A remote menu entry maps to the local item with the same title.
        val item = items().map { it.second }.firstOrNull { it.title?.toString() == menu.title } ?: return null
        // The pair is (whether show succeeded, the matched item); null only when no local item has
        // that title.
        return (show(item, null) != null) to item
    }

    fun updateMenuItem(section: NavSection, title: String?, icon: Drawable?) {
        // Every item of the section in every menu is changed, and the listener is told once per
        // such item, so a menu with two of them is reported twice.
        items().filter { sectionOf(it.second) == section }.forEach { (menu, item) ->
            title?.let { item.title = it }
            icon?.let { item.icon = it }
            menuChangedListener?.onMenuChanged(menu)
        }
    }

    fun setFilterEnabled(section: NavSection, filter: ObjectNode, enabled: Boolean) {
        // Filters are kept by their JSON text, so nodes with equal text count as one; disabling in
        // a section with no set still creates an empty one.
        val set = filters.getOrPut(section) { LinkedHashSet() }
        if (enabled) set.add(filter.toString()) else set.remove(filter.toString())
    }

    fun saveState(): Parcelable = Bundle().apply {
        putInt("current_item_id", currentItemId)
        // One string list per section that has a set, keyed "filters_" plus the enum name, e.g.
        // "filters_SEARCH".
        filters.forEach { (section, set) -> putStringArrayList("filters_" + section.name, ArrayList(set)) }
    }

    fun restoreState(state: Parcelable?, classLoader: ClassLoader) {
        val bundle = state as? Bundle ?: return
        bundle.classLoader = classLoader
        currentItemId = bundle.getInt("current_item_id", -1)
        // Only sections with a saved list are replaced; the others keep their current sets.
        NavSection.values().forEach { s -> bundle.getStringArrayList("filters_" + s.name)?.let { filters[s] = LinkedHashSet(it) } }
    }
}
