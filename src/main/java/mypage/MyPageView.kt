package mypage

import app.dates.DateFormatterFactory
import com.bumptech.glide.RequestManager
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User

/** A view on "my page" that shows the user's data and offers actions through an [ActionHandler]. */
interface MyPageView {
    fun setActionHandler(handler: ActionHandler)

    /** Shows [user] (null when signed out) and the state of their sync. */
    fun bindUser(oax: OAX, requestManager: RequestManager, formatter: DateFormatterFactory, user: User?, syncStatus: SyncStatus)

    /** Shows the personal recommendations; views without them ignore it. */
    fun bindForYouAnswer(oax: OAX, requestManager: RequestManager, formatter: DateFormatterFactory, answer: ForYouAnswer) {}
}
