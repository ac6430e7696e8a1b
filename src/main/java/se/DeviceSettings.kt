/*
 * Keeps device-wide flags as delegated Boolean properties that read and write one shared
 * preferences file on every access, so the object caches none of them. Provider creates one
 * instance per process with double-checked locking, and getInstance unwraps it for a non-null
 * application. AppSettingsStore, a separate singleton, reads feature switches from the same file
 * and owns the LayerSelector, which stores the chosen layer option id there. register and
 * unregister attach listeners to that file, so a listener hears changes made through any of these
 * classes.
 */
package se

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.MutableLiveData
import com.zendelix.navigation.R
import re.LayerFilter
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Device settings of the app (downloads, sync, analytics, hints, location) kept in shared
 * preferences, plus the current connectivity.
 */
class DeviceSettings private constructor(app: Application) {
    private val prefs = prefs(app)

    val connectivity = Connectivity(app)

    /**
     * Every get reads the preference again, so a write made elsewhere to the same file shows at
     * once. The second argument is returned until a value has been stored.
     */
    var autoDownloadEnabled by flag("auto_download", true)
    var backgroundSyncEnabled by flag("background_sync", true)
    var wifiOnlyEnabled by flag("wifi_only", false)
    var analyticsEnabled by flag("analytics", true)
    var hintsEnabled by flag("hints", true)
    var locationEnabled by flag("location", true)

    private fun flag(key: String, default: Boolean) = object : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getBoolean(key, default)
        // apply updates the in-memory preferences at once and writes to disk later, so a get right
        // after a set already returns the new value.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) =
            prefs.edit().putBoolean(key, value).apply()
    }

    class Connectivity(context: Context) {
        private val manager = context.getSystemService(ConnectivityManager::class.java)

        /**
         * Asks only about the active network: false when there is none, or when it lacks the
         * internet capability.
         */
        val isOnline: Boolean
            get() = manager.getNetworkCapabilities(manager.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /** Which map features are switched on, and the selection of the map's layer filter. */
    class AppSettingsStore private constructor(private val app: Application) {
        private val prefs = prefs(app)

        val layerSelector = LayerSelector(prefs)

        fun isMyMapEnabled(): Boolean = prefs.getBoolean("my_map_enabled", true)

        /**
         * The app's resource bool serves as the default until a value is stored under this key.
         */
        fun isBuddyBeaconEnabled(): Boolean =
            prefs.getBoolean("buddy_beacon_enabled", app.resources.getBoolean(R.bool.buddy_beacon__enabled))

        fun isReachabilityEnabled(): Boolean = prefs.getBoolean("reachability_enabled", true)

        companion object {
            @Volatile
            private var instance: AppSettingsStore? = null

            // The volatile field lets the fast path skip the lock, and the second check inside the
            // lock stops two racing threads from each creating an instance. The application from
            // the first call is kept, and later arguments are ignored.
            @JvmStatic
            fun getInstance(app: Application): AppSettingsStore =
                instance ?: synchronized(this) { instance ?: AppSettingsStore(app).also { instance = it } }
        }
    }

    /** The current layer filter; the chosen option is remembered by id. */
    class LayerSelector internal constructor(private val prefs: SharedPreferences) : MutableLiveData<LayerFilter>() {
        /**
         * Resolves the stored id against the options of the current filter's group. It is null
         * when nothing is stored, when no filter is set, or when the group no longer has that id.
         */
        val selected: LayerFilter.Option?
            get() = prefs.getString(KEY_LAYER, null)?.let { id -> value?.group?.options?.firstOrNull { it.id == id } }

        fun select(option: LayerFilter.Option) {
            prefs.edit().putString(KEY_LAYER, option.id).apply()
            // Reassigning the same filter notifies observers, so they read selected again. As
            // MutableLiveData.setValue, this must run on the main thread.
            value = value
        }
    }

    /** Hands out the one instance per process; null before the app exists. */
    object Provider {
        @Volatile
        private var instance: DeviceSettings? = null

        /**
         * A null application returns null even when an instance already exists.
         */
        fun getInstance(app: Application?): DeviceSettings? = app?.let {
            instance ?: synchronized(this) { instance ?: DeviceSettings(it).also { created -> instance = created } }
        }
    }

    companion object {
        /**
         * The flags, AppSettingsStore and LayerSelector all share this one file, which is why a
         * single registered listener sees all of their changes.
         */
        private const val PREFS = "app_settings2"
        private const val KEY_LAYER = "layer_filter_option"

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        @JvmField
        val provider = Provider

        /**
         * With a non-null app the provider always returns an instance, so the !! cannot fail here.
         */
        @JvmStatic
        fun getInstance(app: Application): DeviceSettings = provider.getInstance(app)!!

        /** Calls [listener] on every change of these settings until unregistered. */
        @JvmStatic
        fun register(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            prefs(context.applicationContext).registerOnSharedPreferenceChangeListener(listener)

        /**
         * Needs the same listener object that was registered. SharedPreferences holds its
         * listeners weakly, so the caller must keep a reference to the listener for as long as it
         * stays registered.
         */
        @JvmStatic
        fun unregister(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            prefs(context.applicationContext).unregisterOnSharedPreferenceChangeListener(listener)
    }
}
