package profile

import app.dates.DateFormatterFactory
import com.bumptech.glide.RequestManager
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User

/** A section of the user profile screen that shows part of the profile. */
interface ProfileModule {
    fun bind(oax: OAX, requestManager: RequestManager, formatter: DateFormatterFactory, user: User?)
}
