package com.zendelix.showcase.map

import android.content.Context
import androidx.core.content.ContextCompat
import app.map.MapSettings
import com.zendelix.navigation.R
import com.zendelix.sdk.ResultListener

/** Colours of the buttons over the map, chosen to contrast with the map style. */
object MapColors {
    /** Button tint: dark buttons over a dark style, white ones otherwise. */
    @JvmStatic
    fun getTintColor(context: Context, mapSettings: MapSettings?): Int =
        ContextCompat.getColor(context, if (mapSettings?.isDark(context) == true) R.color.oa_black else R.color.oa_white)

    /** Background of the floating buttons over the map shown by [mapView] (white without a map). */
    @JvmStatic
    fun fabBackgroundColor(context: Context, mapView: MapFragment?): Int {
        var color = ContextCompat.getColor(context, R.color.oa_white)
        mapView?.withMapBox { controller -> color = getTintColor(context, controller.getMapSettings()) }
        return color
    }

    /** Mini fab colour for the map that [withMapBox] hands over (white until the map is ready). */
    @JvmStatic
    fun getMiniFabColor(context: Context, withMapBox: (ResultListener<MapBoxFragment.MapController>) -> Unit): Int {
        var color = ContextCompat.getColor(context, R.color.oa_white)
        withMapBox(ResultListener { controller -> color = getTintColor(context, controller.getMapSettings()) })
        return color
    }
}
