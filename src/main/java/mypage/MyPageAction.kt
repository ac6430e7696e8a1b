/*
 * Defines the actions offered on "my page" and carries each one out from a fragment. The views
 * offer these actions, and execute turns each into navigation. Each constant's needsUser flag is
 * used twice: execute sends a signed-out user to sign-in instead of running the action, and
 * MyPageActionsView uses it to pick which buttons to show. Some actions open their own screen
 * directly. The rest become a map search over a list that MyPageActionHelper configures.
 */
package mypage

import alert.AlertDialogFragment
import android.view.View
import androidx.core.util.Pair
import app.mypage.MyPageActionHelper
import app.ui.MapSearchFragment
import app.ui.MyListsModuleFragment
import app.ui.UserProfileFragment
import appnavigation.ModuleNavigator
import appnavigation.NavSection
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseModuleFragment

/** The actions of "my page": signing in and out, and opening the user's own profile and content lists. */
enum class MyPageAction(val needsUser: Boolean) {
    /**
     * needsUser = true means a signed-out user who picks this action gets the sign-in screen
     * instead.
     */
    OPEN_LOGIN(false),
    OPEN_REGISTER(false),
    SIGN_OUT(true),
    OPEN_PROFILE(true),
    OPEN_LISTS(true),
    /**
     * Needs no account, so a signed-out user reaches the downloads list through the helper branch.
     */
    OPEN_DOWNLOADS(false),
    OPEN_CONDITIONS(true),
    OPEN_COMMENTS(true),
    OPEN_IMAGES(true),
    OPEN_TRACKS(true),
    OPEN_ROUTES(true),
    OPEN_PLANS(true),
    OPEN_POIS(true);

    /** Runs the action from [fragment]; actions on own content ask a signed-out user to sign in. */
    fun execute(fragment: BaseModuleFragment, user: User?, sharedElements: List<Pair<View?, String?>>?) {
        val context = fragment.requireContext()
        // The branches are tried in order, so the sign-in check comes before every other branch.
        // For example, OPEN_TRACKS with a null user opens sign-in and never reaches the list
        // branch.
        when {
            this == OPEN_LOGIN || (needsUser && user == null) -> ModuleNavigator.openLogin(fragment, false, NavSection.COMMUNITY)
            // The same login screen as sign-in, but with true so it starts in registration.
            this == OPEN_REGISTER -> ModuleNavigator.openLogin(fragment, true, NavSection.COMMUNITY)
            // Only shows the confirmation dialog under the tag "logout_dialog". Nothing here signs
            // the user out.
            this == SIGN_OUT -> fragment.showDialogFragment(
                AlertDialogFragment.builder().setMessage(context.getString(R.string.alert_signout))
                    .setPositiveButton(context.getString(R.string.yes)).setNegativeButton(context.getString(R.string.no)).build(),
                "logout_dialog",
            )
            this == OPEN_PROFILE -> fragment.navigator().open(
                UserProfileFragment.newInstanceById(context, UserProfileRepository.userProfileDefaultLocalId()), null)
            this == OPEN_LISTS -> fragment.navigator().open(
                MyListsModuleFragment.newBuilder().setMyListsAsFirstSource(true).setStarredBasketsAsDataSource(true)
                    .setShowDivider(true).build(), null)
            else -> {
                // This branch handles OPEN_DOWNLOADS and the own-content actions. If the helper
                // has no list config for this action, nothing opens.
                val helper = MyPageActionHelper(context)
                val listConfig = helper.createListConfig(this) ?: return
                // The toolbar gets the menu holding the action's menu item.
                val toolbarMenu = if (helper.getMenuItemId(this) != null) R.menu.map_download_menu else 0
                // The cast only changes the declared type so the shared elements can be passed to
                // open. The elements are not checked.
                @Suppress("UNCHECKED_CAST")
                fragment.navigator().open(
                    MapSearchFragment.newInstance(null, false, toolbarMenu, null, listConfig, false, this),
                    sharedElements as List<Pair<View, String>>?
                )
            }
        }
    }
}
