package com.zendelix.showcase.ixvavio

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.objects.category.TrackStatsType
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Read access to the stored track stats choices, with a flow of changes (the changed keys). */
class TrackStatsRepository(context: Context) {
    private val settings = TrackingSettings(context)

    fun loadTrackStatsTypes(categoryId: String?): List<TrackStatsType>? = settings.getStatsTypes(categoryId)

    /** Emits the key of every changed stats choice while collected. */
    fun changes(): Flow<String> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != null && key.startsWith(TrackingSettings.STATS_PREFIX)) trySend(key)
        }
        settings.prefs.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { settings.prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
