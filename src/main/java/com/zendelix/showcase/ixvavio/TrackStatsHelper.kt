/*
 * Static helpers merge a category's default stats with the user's choices slot by slot, name each
 * stats type, and format its value from a recorded DataCollectorBundle. Each value is computed on
 * every call from the bundle's duration, distance, speed and locations, and nothing is cached.
 * extendLastTrack binds the recorder service only long enough to run one action on it.
 */
package com.zendelix.showcase.ixvavio

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.snippet.views.DurationText
import app.snippet.views.ElevationText
import app.snippet.views.LengthText
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.TrackStatsType
import java.util.Locale
import kotlin.math.roundToInt

/** Resolves which stats the track recorder shows and names them. */
class TrackStatsHelper {
    companion object {
        /** The category's own stats, with every slot the user chose (not UNKNOWN) replaced. */
        @JvmStatic
        fun resolveTrackStatsTypes(categoryTypes: List<TrackStatsType>?, chosen: List<TrackStatsType>?): List<TrackStatsType> {
            val base = categoryTypes.orEmpty()
            val size = maxOf(base.size, chosen?.size ?: 0)
            // The result is as long as the longer list, e.g. base [DISTANCE, DURATION] and chosen
            // [UNKNOWN, SPEED, ASCENT] give [DISTANCE, SPEED, ASCENT].
            return (0 until size).map { i ->
                chosen?.getOrNull(i)?.takeIf { it != TrackStatsType.UNKNOWN } ?: base.getOrNull(i) ?: TrackStatsType.UNKNOWN
            }
        }

        /** Like [resolveTrackStatsTypes] for the category [categoryId] of the tree (the tree itself when not found). */
        @JvmStatic
        fun resolveStatsTypes(tree: CategoryTree, categoryId: String?, chosen: List<TrackStatsType>?): List<TrackStatsType> =
            resolveTrackStatsTypes((find(tree, categoryId) ?: tree).trackStatsTypes, chosen)

        /**
         * This is a depth-first search that returns the first match in child order; a null id
         * matches only a node whose id is null.
         */
        private fun find(tree: CategoryTree, id: String?): CategoryTree? =
            if (tree.id == id) tree else tree.children.orEmpty().firstNotNullOfOrNull { find(it, id) }

        @JvmStatic
        fun getTitle(type: TrackStatsType, context: Context): String = when (type) {
            TrackStatsType.ASCENT -> context.getString(R.string.ascent)
            TrackStatsType.DESCENT -> context.getString(R.string.descent)
            TrackStatsType.DURATION -> context.getString(R.string.duration)
            TrackStatsType.UNKNOWN -> context.getString(R.string.unknown)
            // "averageSpeed" -> "Average speed"
            else -> type.mRawValue.replace(Regex("([A-Z])")) { " " + it.value.lowercase() }.replaceFirstChar { it.uppercase() }
        }

        /** The value of [type] for the recorded [data], e.g. "265 m"; a dash while nothing is recorded. */
        @JvmStatic
        fun formatValue(type: TrackStatsType, data: DataCollectorBundle?): String {
            if (data == null) return "–"
            // The duration is read as milliseconds, e.g. 5400000 gives 90 minutes.
            val minutes = data.duration / 60000.0
            val heights = data.locations.filter { it.hasAltitude() }.map { it.altitude }
            // Points without altitude are dropped, not counted as zero, so each climb is the
            // difference between consecutive measured heights.
            val climbs = heights.zipWithNext { a, b -> b - a }
            return when (type) {
                TrackStatsType.DISTANCE -> LengthText.format(data.distance.roundToInt())
                TrackStatsType.DURATION, TrackStatsType.MOVING_TIME -> DurationText.of(minutes).toText()
                TrackStatsType.SPEED -> speed(data.speed)
                // Metres per millisecond times 1000 gives m/s, e.g. 9000 m over 3600000 ms is 2.5
                // m/s, which speed() shows as 9.0 km/h.
                TrackStatsType.AVERAGE_SPEED -> speed(if (data.duration > 0) data.distance * 1000f / data.duration else 0f)
                TrackStatsType.MAX_SPEED -> speed(data.locations.maxOfOrNull { it.speed } ?: 0f)
                // For example, heights 100, 150, 120 and 180 give climbs +50, -30 and +60, so the
                // ascent is 110 and the descent 30.
                TrackStatsType.ASCENT -> ElevationText.format(climbs.filter { it > 0 }.sum().roundToInt())
                TrackStatsType.DESCENT -> ElevationText.format(-climbs.filter { it < 0 }.sum().roundToInt())
                TrackStatsType.ALTITUDE -> heights.lastOrNull()?.let { ElevationText.format(it.roundToInt()) } ?: "–"
                // Pace is minutes per km, e.g. 30 minutes over 5000 m gives 30 * 1000 / 5000 = 6
                // minutes per km.
                TrackStatsType.PACE -> if (data.distance > 0) DurationText.of(minutes * 1000 / data.distance).toText() + " /km" else "–"
                TrackStatsType.UNKNOWN -> "–"
            }
        }

        /**
         * m/s times 3.6 gives km/h; the decimal separator follows the default locale.
         */
        private fun speed(metersPerSecond: Float) = String.format(Locale.getDefault(), "%.1f km/h", metersPerSecond * 3.6f)

        /** Binds the recorder service and hands it to [action] (to extend the last track), then unbinds. */
        @JvmStatic
        fun extendLastTrack(context: Context, action: (IxvaVioService) -> Unit) {
            val appContext = context.applicationContext
            appContext.bindService(Intent(appContext, IxvaVioService::class.java), object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                    // The cast expects the service's LocalBinder. Unbinding right after the action
                    // can end a service that only this bind created, so the action has to do its
                    // work before it returns.
                    action((binder as IxvaVioService.LocalBinder).service())
                    appContext.unbindService(this)
                }

                override fun onServiceDisconnected(name: ComponentName) = Unit
            }, Context.BIND_AUTO_CREATE)
        }
    }
}
