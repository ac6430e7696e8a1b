package app.settings

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * App-wide settings: holds the signed-in user (null when signed out), read from the local user
 * profile whenever someone starts observing and whenever the stored profile changes, and the
 * developer switches kept in shared preferences.
 */
class AppSettings private constructor(private val app: Application) : MutableLiveData<User>() {
    private val prefs: SharedPreferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private var published = false

    init {
        val profileChanged = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getStringExtra(Repository.EXTRA_TYPE) == Repository.Type.USER_PROFILE.identifier) refresh()
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(profileChanged, IntentFilter().apply {
            listOf(Repository.ACTION_CREATED, Repository.ACTION_UPDATED, Repository.ACTION_DELETED).forEach(::addAction)
        })
    }

    override fun onActive() = refresh()

    /** Publishes the stored user the first time, then whenever it differs from the published one. */
    fun refresh() {
        RepositoryManager.instance(app).userProfile
            .load(UserProfileRepository.userProfileDefaultLocalId())
            .async { user ->
                if (!published || json(user) != json(value)) {
                    published = true
                    value = user
                }
            }
    }

    private fun json(user: User?) = user?.let { Repository.DbJson().asJson(it) }

    fun isDeveloperModeEnabled(): Boolean = prefs.getBoolean(KEY_DEVELOPER_MODE, false)

    fun isDeveloperModeActive(): Boolean = isDeveloperModeEnabled()

    /** Debug features (e.g. web content debugging) are on in developer mode. */
    fun isDebugEnabled(): Boolean = isDeveloperModeEnabled()

    /**
     * Consumes the developer commands typed into a search field: [DEVELOPER_ON]/[DEVELOPER_OFF]
     * switch the developer mode. Returns true when [query] was such a command, false for a search.
     */
    fun consumeQuery(query: String?, fragment: Fragment): Boolean {
        val enable = when (query?.trim()?.lowercase()) {
            DEVELOPER_ON -> true
            DEVELOPER_OFF -> false
            else -> return false
        }
        prefs.edit().putBoolean(KEY_DEVELOPER_MODE, enable).apply()
        if (!enable) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_key_app_developer_write_log), false).apply()
        }
        return true
    }

    companion object {
        private const val PREFS = "app_settings"
        private const val KEY_DEVELOPER_MODE = "developer_mode"
        private const val DEVELOPER_ON = "#developer on"
        private const val DEVELOPER_OFF = "#developer off"
        private var instance: AppSettings? = null

        @JvmStatic
        @Synchronized
        fun getInstance(app: Application): AppSettings = instance ?: AppSettings(app).also {
            instance = it
            it.refresh()
        }

        /** Whether the developer log is being written: the settings' "Write log". */
        @JvmStatic
        fun isLoggingEnabled(): Boolean = instance?.app?.let {
            PreferenceManager.getDefaultSharedPreferences(it).getBoolean(it.getString(R.string.preference_key_app_developer_write_log), false)
        } ?: false
    }
}
