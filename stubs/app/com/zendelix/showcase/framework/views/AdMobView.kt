/*
 * STAND-IN: replaces the ad banner view (Google AdMob). No ad service is connected, so the view
 * never shows an ad; it stays an empty, hidden slot in the layout.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdMobView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        visibility = GONE
    }
}
