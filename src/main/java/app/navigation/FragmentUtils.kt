package app.navigation

import android.app.Activity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.detail.InfoDialog
import app.detail.OnboardingItem
import app.detail.OoiDetailFragment
import app.ui.EditBasketFragment
import app.ui.OfflineModeFragment
import app.ui.UserProfileFragment
import appnavigation.ModuleNavigator
import appnavigation.NavSection
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.BaseModuleFragment
import fragments.FragmentType
import login.LoginSource
import signin.SignInRequest

/** Life-cycle checks for fragments and activities, and the common ways of opening screens. */
object FragmentUtils {
    enum class Feature { SAVE_OFFLINE }
    /** Topics of the information dialogs. */
    enum class Type { REACHABILITY, STORAGE_ACCESS }
    enum class OnboardingFeature { AUDIOGUIDE, SAVE_OFFLINE, MY_MAP, REACHABILITY, SKYLINE, SKYLINE_OFFLINE }

    @JvmStatic
    fun isAlive(activity: Activity?): Boolean = activity != null && !activity.isFinishing && !activity.isDestroyed

    @JvmStatic
    fun isAlive(fragment: Fragment?): Boolean = fragment != null && fragment.isAdded && isAlive(fragment.activity)

    /** Added, not being removed and its activity alive. */
    @JvmStatic
    fun isActive(fragment: Fragment?): Boolean = isAlive(fragment) && !fragment!!.isRemoving && !fragment.isDetached

    @JvmStatic
    fun isAttached(fragment: Fragment?): Boolean = fragment?.host != null && isActive(fragment)

    /** Active and its view is not torn down (callable while the view is being created). */
    @JvmStatic
    fun isReady(fragment: Fragment?): Boolean = isActive(fragment) && fragment!!.activity != null

    /** Active and its state not saved yet, so transactions may be committed. */
    @JvmStatic
    fun isSafe(fragment: Fragment?): Boolean = isActive(fragment) && !fragment!!.childFragmentManager.isStateSaved

    @JvmStatic
    fun isSafeToCommit(fragment: Fragment?): Boolean = isSafe(fragment)

    @JvmStatic
    fun canCommit(fragment: Fragment?): Boolean = isSafe(fragment)

    /** The nearest [BaseModuleFragment] among [fragment] and its parents. */
    private fun host(fragment: Fragment?): BaseModuleFragment? {
        var f = fragment
        while (f != null && f !is BaseModuleFragment) f = f.parentFragment
        return f as BaseModuleFragment?
    }

    /** Opens the module [target] above the module that holds [fragment]. */
    @JvmStatic
    fun push(fragment: Fragment, target: Fragment) {
        val module = target as? BaseModuleFragment ?: return
        if (isSafe(fragment)) host(fragment)?.navigator()?.push(module, null)
    }

    /** Opens [snippet]: a user in their profile, one of the user's stored lists in its editor, other content in its detail screen. */
    @JvmStatic
    fun open(fragment: Fragment, snippet: OoiSnippet) = push(fragment,
        if (snippet.type == OoiType.USER) UserProfileFragment.newInstanceById(fragment.requireContext(), snippet.id)
        else if (RepositoryManager.instance(fragment.requireContext()).baskets.contains(snippet.id)) EditBasketFragment.create(snippet.id)
        else OoiDetailFragment.newInstance(snippet))

    @JvmStatic
    fun openSnippet(fragment: Fragment, snippet: OoiSnippet) = open(fragment, snippet)

    @JvmStatic
    fun openOoi(fragment: Fragment, snippet: OoiSnippet) = open(fragment, snippet)

    @JvmStatic
    fun openDownloadFlow(fragment: Fragment) = push(fragment, OfflineModeFragment.create())

    @JvmStatic
    fun navigateTo(fragment: Fragment, type: FragmentType) {
        if (isSafe(fragment)) host(fragment)?.navigator()?.switchTo(type)
    }

    @JvmStatic
    fun openLoginScreen(fragment: Fragment, fullscreen: Boolean, source: LoginSource) {
        host(fragment)?.let { if (isSafe(it)) ModuleNavigator.openLogin(it, fullscreen, NavSection.COMMUNITY) }
    }

    @JvmStatic
    fun requestSignIn(fragment: Fragment, request: SignInRequest) {
        host(fragment)?.let { if (isSafe(it)) ModuleNavigator.openLogin(it, false, NavSection.COMMUNITY) }
    }

    /** Tells the user, in a dialog under [tag], that the app may not read the device's images. */
    @JvmStatic
    fun showDialog(fragment: Fragment, tag: String) =
        show(fragment, InfoDialog.newInstance(InfoDialog.Config(Type.STORAGE_ACCESS, InfoDialog.Action.DISMISS)), tag)

    @JvmStatic
    fun show(fragment: Fragment, config: InfoDialog.Config) = show(fragment, InfoDialog.newInstance(config), config.type.name)

    @JvmStatic
    fun showOnboardingItem(fragment: Fragment?, entry: OnboardingItem.Entry) =
        showOnboardingPagesWithTag(fragment, listOf(entry), null)

    @JvmStatic
    fun showOnboardingItemWithTag(fragment: Fragment?, entry: OnboardingItem.Entry, tag: String?) =
        showOnboardingPagesWithTag(fragment, listOf(entry), tag)

    @JvmStatic
    fun showOnboardingPages(fragment: Fragment?, entries: List<OnboardingItem.Entry>) =
        showOnboardingPagesWithTag(fragment, entries, null)

    @JvmStatic
    fun showOnboardingPagesWithTag(fragment: Fragment?, entries: List<OnboardingItem.Entry>, tag: String?) {
        if (fragment != null) show(fragment, OnboardingItem.newInstance(entries), tag ?: entries.first().feature.name)
    }

    private fun show(fragment: Fragment, dialog: DialogFragment, tag: String) {
        if (isSafe(fragment) && fragment.childFragmentManager.findFragmentByTag(tag) == null)
            dialog.show(fragment.childFragmentManager, tag)
    }
}
