package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ooi.verbose.User

/** The profile of the signed-in user, stored under [userProfileDefaultLocalId]. */
class UserProfileRepository(oa: OAX, syncLogger: Logger) :
    Repository.Local<User>(oa, Type.USER_PROFILE, syncLogger, User::class.java) {

    /** Whether [id] names the signed-in user: the default local id, or the user's backend id. */
    fun isLocalUser(id: String?): Boolean =
        id != null && (id == userProfileDefaultLocalId() ||
            id == syncEngine.find(userProfileDefaultLocalId())?.backendId ||
            id == oa.communityX().user().activeSession?.userId)

    /**
     * Fetches the signed-in user's profile from the backend and stores it under
     * [userProfileDefaultLocalId]; without a session the stored profile is removed.
     */
    fun refresh(): BaseRequest<User?> = request {
        val session = oa.communityX().user().activeSession
        val user = session?.let { oa.communityX().user().profile().syncResult().getOrThrow() }
        synchronized(syncEngine) {
            // A profile fetched for a session that ended meanwhile is left as it is: the refresh of the sign-out or sign-in that ended it decides.
            if (session != null && oa.communityX().user().activeSession?.token != session.token) return@request null
            if (user == null) syncEngine.clear() else syncEngine.put(userProfileDefaultLocalId(), user.id, dbJson.asJson(user))
        }
        refreshCachedIds()
        sendUpdateBroadcast(userProfileDefaultLocalId(), user?.id)
        user
    }

    companion object {
        @JvmStatic
        fun userProfileDefaultLocalId(): String = "${Repository.Type.USER_PROFILE.identifier}:me"
    }
}
