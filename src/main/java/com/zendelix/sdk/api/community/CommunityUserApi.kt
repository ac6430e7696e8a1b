package com.zendelix.sdk.api.community

import android.content.Context
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.NoActiveSessionException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import com.zendelix.sdk.objects.ooi.verbose.User
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sign-in and the active session. The session lives in memory and, when persisted, in the SDK's
 * SharedPreferences, from where autoLogin() revalidates it.
 */
class CommunityUserApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration) {

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(0).build()

    private val prefs get() = oa.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The signed-in user's session, null when nobody is signed in. */
    val activeSession: Session?
        get() = memorySession ?: storedSession()

    /** POST <project>/community/login with username and password; the session becomes the active one. */
    fun login(username: String, password: String): BaseRequest<Session> {
        val request = Request.Builder().url(getBaseUriBuilder().appendPath("community").appendPath("login").build())
            .post(FormBody.Builder().add("username", username).add("password", password).build()).build()
        return sessionRequest(request).let { r -> BaseRequest.of { store(r.syncResult().getOrThrow(), true) } }
    }

    /** GET <project>/community/session with [token]: the session the backend knows for it. */
    fun validateToken(username: String, token: String): BaseRequest<Session> =
        sessionRequest(createHttpGet(getBaseUriBuilder().appendPath("community").appendPath("session"), RequestFactory.createHeaders(token)))

    /** Makes [session] the active one; [persist] also keeps it for autoLogin(). */
    fun prepareLogin(session: Session, persist: Boolean): BaseRequest<Session> = BaseRequest.of { store(session, persist) }

    /** Validates [token] in the background and signs its user in. */
    fun prepareLogin(userId: String, token: String) {
        BaseRequest.of { store(validateToken(userId, token).syncResult().getOrThrow(), true) }.async(null)
    }

    /** Succeeds with Unit when a stored session can be revalidated, fails otherwise. */
    fun canAutoLogin(): BaseRequest<Unit> = BaseRequest.of { storedSession() ?: throw NoActiveSessionException(); Unit }

    /** Revalidates the stored session with the backend and makes the answer the active session. */
    fun autoLogin(): BaseRequest<Session> = BaseRequest.of {
        val stored = storedSession() ?: throw NoActiveSessionException()
        store(validateToken(stored.username, stored.token).syncResult().getOrThrow(), true)
    }

    /** POST <project>/community/logout with the active token; the session is dropped either way. */
    fun logout(): BaseRequest<Unit> = BaseRequest.of {
        val token = activeSession?.token
        memorySession = null
        prefs.edit().remove(KEY_SESSION).apply()
        if (token != null) {
            execute(Request.Builder().url(getBaseUriBuilder().appendPath("community").appendPath("logout").build())
                .headers(RequestFactory.createHeaders(token)).post(FormBody.Builder().build()).build())
        }
        Unit
    }

    /** GET <project>/community/profile: the signed-in user's own profile. */
    fun profile(): BaseRequest<User> = RequestFactory.createSessionBasedRequest(oa) { session ->
        RequestFactory.createSingleResultRequest(
            createBaseRequest(createHttpGet(profileUri(), RequestFactory.createHeaders(session.token)), object : TypeReference<Response<User>>() {}, defaultCachingOptions))
    }

    /** DELETE <project>/community/profile: removes the signed-in user's account from the backend. */
    fun deleteAccount(): BaseRequest<Unit> = RequestFactory.createSessionBasedRequest(oa) { session ->
        createUnitRequest(Request.Builder().url(profileUri().build()).headers(RequestFactory.createHeaders(session.token)).delete().build())
    }

    /** GET <project>/community/banners: the banners the backend shows on the signed-in user's profile. */
    fun banners(): BaseRequest<List<ProfileBanner>> = RequestFactory.createSessionBasedRequest(oa) { session ->
        createBaseRequest(createHttpGet(getBaseUriBuilder().appendPath("community").appendPath("banners"), RequestFactory.createHeaders(session.token)),
            object : TypeReference<Response<ProfileBanner>>() {}, defaultCachingOptions)
    }

    private fun profileUri() = getBaseUriBuilder().appendPath("community").appendPath("profile")

    /** Runs [request]; its session replaces the active one while that still belongs to [username]. */
    fun handleSessionUpdate(username: String, request: BaseRequest<Session>): BaseRequest<Session> = BaseRequest.of {
        val session = request.syncResult().getOrThrow()
        if (activeSession?.username == username) store(session, storedSession() != null) else session
    }

    /** The page that sets a new password with [token]; [embedded] marks the in-app web view. */
    fun getResetPasswordUrl(embedded: Boolean, token: String): String =
        getBaseUriBuilder().appendPath("community").appendPath("resetPassword")
            .appendQueryParameter("token", token).appendQueryParameter("embedded", embedded.toString()).build().toString()

    /**
     * PUT <project>/community/settings with the active session: stores the profile fields in
     * [settings] (e.g. accountSettings, connectedAccounts) and answers the user's updated profile.
     */
    fun updateSettings(settings: ObjectNode): BaseRequest<User> = RequestFactory.createSessionBasedRequest(oa) { session ->
        val request = Request.Builder().url(getBaseUriBuilder().appendPath("community").appendPath("settings").build())
            .headers(RequestFactory.createHeaders(session.token))
            .put(settings.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        RequestFactory.createSingleResultRequest(createBaseRequest(request, object : TypeReference<Response<User>>() {}, defaultCachingOptions))
    }

    private fun sessionRequest(request: Request): BaseRequest<Session> = BaseRequest.of {
        createBaseRequest(request, object : TypeReference<Response<Session>>() {}, defaultCachingOptions).syncResult().getOrThrow().first()
    }

    private fun storedSession(): Session? = prefs.getString(KEY_SESSION, null)
        ?.let { runCatching { ObjectMappers.getSharedMapper().readValue(it, Session::class.java) }.getOrNull() }

    private fun store(session: Session, persist: Boolean): Session {
        memorySession = session
        if (persist) prefs.edit().putString(KEY_SESSION, ObjectMappers.getSharedMapper().writeValueAsString(session)).apply()
        return session
    }

    companion object {
        private const val PREFS = "com.zendelix.sdk.session"
        private const val KEY_SESSION = "session"
        @Volatile private var memorySession: Session? = null
    }
}
