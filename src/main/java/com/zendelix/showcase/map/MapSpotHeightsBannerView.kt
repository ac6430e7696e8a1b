package com.zendelix.showcase.map

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.sdk.objects.ApiLocation
import java.util.Locale

/** A banner over the map with the coordinates and height of a point the user picked. */
class MapSpotHeightsBannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val textView = TextView(context)

    init {
        addView(textView)
    }

    /** Shows the point: "46.12345, 13.54321" plus " · 1234 m" when its height is known. */
    fun populate(fragment: MapFragment, point: ApiLocation?) {
        if (point == null) {
            textView.text = null
            return
        }
        val height = point.altitude?.let { String.format(Locale.ROOT, " · %.0f m", it) } ?: ""
        textView.text = String.format(Locale.ROOT, "%.5f, %.5f", point.latitude, point.longitude) + height
    }
}
