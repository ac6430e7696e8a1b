package modules

import android.view.MenuItem
import app.detail.KnowledgePageFragment
import app.navigation.FragmentUtils
import appnavigation.NavSection
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.BaseFragment
import login.LoginSource

/** Navigation a module screen starts itself: login, knowledge pages, section menu items. */
object ModuleNavigation {

    /** Knowledge pages a module can show. */
    enum class KnowledgePage { WIZARD_PAGE3, MAP_LOCK_CYCLING, HUAWEI_SETTINGS }

    /** Opens the section whose key is part of the item's resource name; false if none matches. */
    @JvmStatic
    fun handleMenuItemClick(fragment: BaseFragment, menuItem: MenuItem): Boolean {
        val activity = fragment.activity as? MainActivity ?: return false
        val name = fragment.resources.getResourceEntryName(menuItem.itemId)
        val section = NavSection.values().firstOrNull { name.contains(it.key) } ?: return false
        return activity.navigateToSection(section)
    }

    @JvmStatic
    fun showLogin(fragment: BaseFragment, tag: String) {
        if (!fragment.isDialogShowing(tag)) FragmentUtils.openLoginScreen(fragment, false, LoginSource.COMMUNITY)
    }

    @JvmStatic
    fun showKnowledgePage(fragment: BaseFragment, data: KnowledgePageFragment.Data) {
        val tag = KnowledgePageFragment::class.java.name
        if (!fragment.isDialogShowing(tag)) fragment.showDialogFragment(KnowledgePageFragment.newInstance(data), tag)
    }
}
