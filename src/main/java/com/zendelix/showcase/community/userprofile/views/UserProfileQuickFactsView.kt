/*
 * Shows a user's published tracks, tours and lists as three count columns of a
 * ThreeColumnQuickFactsView. Each column is tappable only when its count is positive. The view
 * starts hidden, and bind makes it visible for a non-null user where neither user blocks the
 * other. A tap sends OPEN_TRACKS, OPEN_TOURS or OPEN_BASKETS to the listener set through
 * setListener.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import hf.ActionSource
import hf.ContentAction
import hf.ParentAware
import app.dates.DateFormatterFactory
import app.display.DisplayUtils
import java.util.Locale

class UserProfileQuickFactsView constructor(
    context: Context,
    attrs: AttributeSet
) : FrameLayout(context, attrs), ParentAware {

    /**
     * Created in code rather than inflated, and added as this frame's only child with its own
     * background turned off.
     */
    private lateinit var quickFactsView: ThreeColumnQuickFactsView

    private var listener: ActionSource? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        quickFactsView = ThreeColumnQuickFactsView(context)
        quickFactsView.setBackgroundEnabled(false)
        addView(quickFactsView)

        visibility = View.GONE

        // With enlarged fonts the content container, found inside the quick facts child, gets a
        // fixed height of 77 dp converted to pixels. For example, a font scale of 1.15 exceeds 1.0
        // and sets the height, while 1.0 keeps the inflated height.
        val fontScale = resources.configuration.fontScale
        val contentView: ConstraintLayout = findViewById(R.id.content_container)
        val layoutParam: ViewGroup.LayoutParams? = contentView.layoutParams

        if (fontScale > 1.0f && layoutParam != null) {
            layoutParam.height = DisplayUtils.dpAsPx(context, 77f)
        }
    }

    override fun setListener(listener: ActionSource?) {
        this.listener = listener
    }

    /**
     * A user who blocks or is blocked returns early with the view hidden, and the columns keep
     * whatever an earlier bind set.
     */
    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: DateFormatterFactory,
        user: User?
    ) {
        val isUserBlockedByMe = user != null && RepositoryManager.instance(
            context
        ).socialBlocking.isBlocking(user)
        val isUserBlockingMe = user != null && RepositoryManager.instance(
            context
        ).socialBlockers.isBlocker(user)

        if (isUserBlockedByMe || isUserBlockingMe) {
            visibility = View.GONE
            return
        }

        if (user != null) {
            // Missing stats count as zero, so a user without stats shows 0 in all three columns
            // and none of them is clickable.
            val publishedToursCount = user.stats?.publishedToursCount ?: 0
            val publishedTracksCount = user.stats?.publishedTracksCount ?: 0
            val publishedListsCount = user.stats?.publishedListsCount ?: 0

            // Formatted with the default locale, so the digits follow the device locale.
            val firstValue =
                String.format(Locale.getDefault(), "%d", publishedTracksCount)
            val firstLabel = resources.getString(com.zendelix.navigation.R.string.tracks)
            // A positive count gets a handler and a zero count passes null. For example, 5 tracks
            // gives a column that sends OPEN_TRACKS, while 0 gives a column with no click action.
            val firstClick: View.OnClickListener? =
                if (publishedTracksCount > 0) View.OnClickListener { view: View? ->
                    listener?.onAction(
                        ContentAction.OPEN_TRACKS
                    )
                } else null

            quickFactsView.setColumn(
                ThreeColumnQuickFactsView.Column.FIRST,
                firstValue,
                firstLabel,
                false,
                firstClick
            )

            val secondValue =
                String.format(Locale.getDefault(), "%d", publishedToursCount)
            val secondLabel = resources.getString(com.zendelix.navigation.R.string.tours)
            val secondClick: View.OnClickListener? =
                if (publishedToursCount > 0) View.OnClickListener { view: View? ->
                    listener?.onAction(
                        ContentAction.OPEN_TOURS
                    )
                } else null

            quickFactsView.setColumn(
                ThreeColumnQuickFactsView.Column.SECOND,
                secondValue,
                secondLabel,
                false,
                secondClick
            )

            val thirdValue =
                String.format(Locale.getDefault(), "%d", publishedListsCount)
            val thirdLabel = resources.getString(com.zendelix.navigation.R.string.lists)
            val thirdClick: View.OnClickListener? =
                if (publishedListsCount > 0) View.OnClickListener { view: View? ->
                    listener?.onAction(
                        ContentAction.OPEN_BASKETS
                    )
                } else null

            quickFactsView.setColumn(
                ThreeColumnQuickFactsView.Column.THIRD,
                thirdValue,
                thirdLabel,
                false,
                thirdClick
            )

            // Shown only after all three columns are filled.
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
    }
}
