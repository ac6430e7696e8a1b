/*
 * Shows "my page" as a vertical stack: the user's name, the sync state, and one button for each
 * available action. Every tap goes to the ActionHandler set through setActionHandler. Taps made
 * before a handler is set do nothing. bindUser rebuilds the whole content on each call. The
 * buttons follow the declaration order of MyPageAction, filtered by needsUser.
 */
package mypage

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.dates.DateFormatterFactory
import com.bumptech.glide.RequestManager
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import fragments.UserNameFormatter

/**
 * The user's name (a tap opens the own profile), the state of the sync, and one entry per action
 * the user can take: sign-in and registration while signed out, the own content lists once signed in.
 */
class MyPageActionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), MyPageView {

    private var actionHandler: ActionHandler? = null
    /**
     * 16 dp converted to pixels for the current screen density. For example, at density 2 it is 32
     * px.
     */
    private val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
    private val userView = TextView(context).apply {
        setPadding(pad, pad, pad, 0)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        // A tap on the name opens the own profile. The name is hidden while signed out.
        setOnClickListener { actionHandler?.performAction(MyPageAction.OPEN_PROFILE) }
    }
    /**
     * Uses half the padding on top, so the sync line sits closer to the name.
     */
    private val syncView = TextView(context).apply { setPadding(pad, pad / 2, pad, 0) }
    private val entries = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        addView(userView)
        addView(syncView)
        addView(entries)
    }

    override fun setActionHandler(handler: ActionHandler) {
        actionHandler = handler
    }

    override fun bindUser(oax: OAX, requestManager: RequestManager, formatter: DateFormatterFactory, user: User?, syncStatus: SyncStatus) {
        // Falls back to the user id when the formatter gives null, and to an empty string when
        // there is no user. In that case the view is hidden anyway.
        userView.text = UserNameFormatter.format(user) ?: user?.id.orEmpty()
        userView.visibility = if (user == null) View.GONE else View.VISIBLE
        // Shows nothing when signed out. While a sync runs, it shows the running message.
        // Otherwise it shows the last sync error's message, and a null error hides the line.
        val syncText = when {
            user == null -> null
            syncStatus.isRunning -> context.getString(com.zendelix.navigation.R.string.sync_running)
            else -> syncStatus.syncError?.userErrorMessage(context)
        }
        syncView.text = syncText
        syncView.visibility = if (syncText == null) View.GONE else View.VISIBLE

        // Removes the old buttons first, so repeated binds do not stack duplicate entries.
        entries.removeAllViews()
        // Signed out, only the actions without needsUser remain: sign in, register and downloads,
        // 3 buttons. Signed in, every action except sign in and register remains: 11 of the 13.
        MyPageAction.values()
            .filter { if (user == null) !it.needsUser else it != MyPageAction.OPEN_LOGIN && it != MyPageAction.OPEN_REGISTER }
            .forEach { action ->
                entries.addView(Button(context).apply {
                    text = context.getString(titleOf(action))
                    setOnClickListener { actionHandler?.performAction(action) }
                })
            }
    }

    /**
     * The when must cover every constant, so a new MyPageAction does not compile until it gets a
     * title here.
     */
    private fun titleOf(action: MyPageAction): Int = when (action) {
        MyPageAction.OPEN_LOGIN -> R.string.mypage_sign_in
        MyPageAction.OPEN_REGISTER -> R.string.mypage_register
        MyPageAction.SIGN_OUT -> R.string.logout
        MyPageAction.OPEN_PROFILE -> R.string.community_myProfile
        MyPageAction.OPEN_LISTS -> R.string.lists
        MyPageAction.OPEN_DOWNLOADS -> R.string.my_downloads
        MyPageAction.OPEN_CONDITIONS -> R.string.currentConditions
        MyPageAction.OPEN_COMMENTS -> R.string.comments
        MyPageAction.OPEN_IMAGES -> R.string.images
        MyPageAction.OPEN_TRACKS -> R.string.tracks
        MyPageAction.OPEN_ROUTES -> R.string.tours
        MyPageAction.OPEN_PLANS -> R.string.mypage_plans
        MyPageAction.OPEN_POIS -> R.string.pois
    }
}
