package com.zendelix.showcase.ixvavio

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.TrackStatsType

/** Resolves which stats the track recorder shows and names them. */
class TrackStatsHelper {
    companion object {
        /** The category's own stats, with every slot the user chose (not UNKNOWN) replaced. */
        @JvmStatic
        fun resolveTrackStatsTypes(categoryTypes: List<TrackStatsType>?, chosen: List<TrackStatsType>?): List<TrackStatsType> {
            val base = categoryTypes.orEmpty()
            val size = maxOf(base.size, chosen?.size ?: 0)
            return (0 until size).map { i ->
                chosen?.getOrNull(i)?.takeIf { it != TrackStatsType.UNKNOWN } ?: base.getOrNull(i) ?: TrackStatsType.UNKNOWN
            }
        }

        /** Like [resolveTrackStatsTypes] for the category [categoryId] of the tree (the tree itself when not found). */
        @JvmStatic
        fun resolveStatsTypes(tree: CategoryTree, categoryId: String?, chosen: List<TrackStatsType>?): List<TrackStatsType> =
            resolveTrackStatsTypes((find(tree, categoryId) ?: tree).trackStatsTypes, chosen)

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

        /** Binds the recorder service and hands it to [action] (to extend the last track), then unbinds. */
        @JvmStatic
        fun extendLastTrack(context: Context, action: (IxvaVioService) -> Unit) {
            val appContext = context.applicationContext
            appContext.bindService(Intent(appContext, IxvaVioService::class.java), object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                    action((binder as IxvaVioService.LocalBinder).service())
                    appContext.unbindService(this)
                }

                override fun onServiceDisconnected(name: ComponentName) = Unit
            }, Context.BIND_AUTO_CREATE)
        }
    }
}
