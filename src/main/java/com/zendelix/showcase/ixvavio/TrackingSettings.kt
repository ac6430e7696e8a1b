package com.zendelix.showcase.ixvavio

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.objects.category.TrackStatsType
import com.zendelix.showcase.ixvavio.IxvaVioModel.TemplateMode

/**
 * The track recorder's settings: the stats shown per track category (slot by slot), the template
 * mode of the current recording, the default category, voice output and map lock.
 */
class TrackingSettings(context: Context) {
    internal val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The stats chosen for the category's slots, null when none were chosen. */
    fun getStatsTypes(categoryId: String?): List<TrackStatsType>? =
        prefs.getString(statsKey(categoryId), null)?.split(',')?.map { TrackStatsType.from(it) }

    /** Puts [statsType] into slot [index]; the slots before it keep their value (UNKNOWN if unset). */
    fun setStatsType(categoryId: String?, index: Int, statsType: TrackStatsType) {
        if (index < 0) return
        val types = getStatsTypes(categoryId).orEmpty().toMutableList()
        while (types.size <= index) types.add(TrackStatsType.UNKNOWN)
        types[index] = statsType
        prefs.edit().putString(statsKey(categoryId), types.joinToString(",") { it.mRawValue }).apply()
    }

    /** Forgets the chosen stats of the category ([index] null: all slots, else that slot). */
    fun resetStatsTypes(categoryId: String?, index: Int?) {
        if (index == null) {
            prefs.edit().remove(statsKey(categoryId)).apply()
        } else {
            setStatsType(categoryId, index, TrackStatsType.UNKNOWN)
        }
    }

    fun templateMode(): TemplateMode? = prefs.getString(KEY_TEMPLATE_MODE, null)?.let { TemplateMode.valueOf(it) }

    fun setTemplateMode(mode: TemplateMode?) = prefs.edit().putString(KEY_TEMPLATE_MODE, mode?.name).apply()

    /** The category new tracks get (a category id), null for none. */
    fun defaultCategory(): String? = prefs.getString(KEY_DEFAULT_CATEGORY, null)

    fun isVoiceOutputEnabled(): Boolean = prefs.getBoolean(KEY_VOICE_OUTPUT, true)

    fun isMapLockEnabled(): Boolean = prefs.getBoolean(KEY_MAP_LOCK, false)

    companion object {
        internal const val PREFS = "tracking_settings"
        internal const val STATS_PREFIX = "track_stats_"
        private const val KEY_TEMPLATE_MODE = "template_mode"
        private const val KEY_DEFAULT_CATEGORY = "default_category"
        private const val KEY_VOICE_OUTPUT = "voice_output"
        private const val KEY_MAP_LOCK = "map_lock"

        internal fun statsKey(categoryId: String?) = STATS_PREFIX + (categoryId ?: "default")
    }
}
