package helper

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.ui.PasswordResetFragment
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import host.ExternalLinkHost
import java.net.URLEncoder

/**
 * Turns launch intents (deep links, shared text, external links) into app navigation.
 * Link parameters: "wt=lat,lng" marks a location, "c=lat,lng" and "z=zoom" a map camera.
 */
class ActivityLauncher(private val navigator: BaseModuleFragment.NavigationListener?, private val origin: Any?) {

    /**
     * Opens a deep link: an app-scheme password-reset link with its token opens the page that sets
     * the new password, any other link the app's search; false if the intent is no VIEW link.
     */
    fun handleDeepLink(activity: Activity, intent: Intent?, mapFragment: MapFragment?): Boolean {
        if (intent?.action != Intent.ACTION_VIEW || intent.data == null || navigator == null) return false
        val uri = intent.data!!
        val token = uri.getQueryParameter("token")
        val appScheme = listOf(R.string.app_uri_scheme_generic, R.string.app__url_scheme).any { activity.getString(it).equals(uri.scheme, true) }
        if (appScheme && token != null && activity.getString(R.string.app_uri_host_reset_password).equals(uri.host, true)) {
            navigator.openFragment(PasswordResetFragment.create(OAX(activity), token), null)
            return true
        }
        return navigator.navigateToSection(appnavigation.NavSection.SEARCH, intent)
    }

    /** Searches for shared plain text; false if the intent is no text share. */
    fun handleSharedIntent(activity: Activity, intent: Intent?, mapFragment: MapFragment?): Boolean {
        if (intent?.action != Intent.ACTION_SEND || intent.getStringExtra(Intent.EXTRA_TEXT).isNullOrBlank() || navigator == null) return false
        val search = Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", intent.getStringExtra(Intent.EXTRA_TEXT))
        return navigator.navigateToSection(appnavigation.NavSection.SEARCH, search)
    }

    /** Hands [intent] to [host]; [fallback] is tried when nothing handles it. */
    fun launch(host: ExternalLinkHost, intent: Intent, fallback: Intent?): Boolean =
        host.startExternal(intent) || (fallback != null && host.startExternal(fallback))

    companion object {
        @JvmStatic
        fun hasFlag(intent: Intent?, flag: Int): Boolean = intent != null && (intent.flags and flag) == flag

        /** The launch intent as a bundle: its extras plus "intent_action" and the encoded data string. */
        @JvmStatic
        fun extractIntentData(intent: Intent): Bundle? {
            if (intent.action == null && intent.extras == null) return null
            return Bundle(intent.extras ?: Bundle()).apply {
                putString("intent_action", intent.action)
                intent.dataString?.let { putString("intent_action_data_string", URLEncoder.encode(it, "UTF-8")) }
            }
        }

        private fun param(data: String, name: String): String? =
            Regex("[?&#]$name=([^&#]*)").find(data)?.groupValues?.get(1)

        private fun latLng(value: String?): LatLng? {
            val parts = value?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() } ?: return null
            return if (parts.size >= 2 && parts[0] in -90.0..90.0 && parts[1] in -180.0..180.0) LatLng(parts[0], parts[1]) else null
        }

        @JvmStatic
        fun parseLocation(data: String): ApiLocation? =
            latLng(param(data, "wt"))?.let { ApiLocation.builder().latitude(it.latitude).longitude(it.longitude).build() }

        @JvmStatic
        fun parseCameraPosition(data: String): CameraPosition? {
            val target = latLng(param(data, "c")) ?: latLng(param(data, "wt")) ?: return null
            return CameraPosition.Builder().target(target).zoom(param(data, "z")?.toDoubleOrNull() ?: 14.0).build()
        }

        /** Applies a search text from the "query" extra; other extras leave the filter as it is. */
        @JvmStatic
        fun applyExtras(filter: FilterQueryX, extras: Bundle): FilterQueryX =
            extras.getString("query")?.takeIf { it.isNotBlank() }?.let { filter.newBuilder().query(it).build() } ?: filter

        /** The camera for a route link: its "c"/"wt" point. */
        @JvmStatic
        fun parseRouteCameraPosition(controller: MapBoxFragment.MapController, extras: Bundle): CameraPosition? {
            val data = java.net.URLDecoder.decode(extras.getString("intent_action_data_string") ?: return null, "UTF-8")
            return parseCameraPosition(data)
        }
    }
}
