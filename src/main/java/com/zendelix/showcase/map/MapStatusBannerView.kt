package com.zendelix.showcase.map

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.navigation.R
import com.zendelix.showcase.buddybeacon.BuddyBeaconManager
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings

/**
 * A banner over the map that shows the status of a running feature (for example buddy beacon); its
 * listener is asked to show it while the feature runs and to hide it when the feature stops.
 */
class MapStatusBannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class FeatureStatusType { SHOW_BUDDY_BEACON_STATUS }

    interface StatusBannerListener {
        fun onMapStatusBannerClicked(currentFeatureStatusType: FeatureStatusType?)
        fun setStatusBannerVisible(visible: Boolean)
    }

    private var listener: StatusBannerListener? = null
    private val textView = TextView(context)
    private val featureListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> update() }

    /** The running feature the banner reports: the buddy beacon while it is sent. */
    val featureStatusType: FeatureStatusType?
        get() = if (BuddyBeaconSettings.Holder.getInstance(context).isActive()) FeatureStatusType.SHOW_BUDDY_BEACON_STATUS else null

    init {
        addView(textView)
        setOnClickListener { listener?.onMapStatusBannerClicked(featureStatusType) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        BuddyBeaconManager.register(context, featureListener)
        update()
    }

    override fun onDetachedFromWindow() {
        BuddyBeaconManager.unregister(context, featureListener)
        super.onDetachedFromWindow()
    }

    fun setListener(listener: StatusBannerListener?) {
        this.listener = listener
        update()
    }

    private fun update() {
        val running = featureStatusType != null
        textView.text = if (running) context.getString(R.string.buddybeacon_heading) else null
        listener?.setStatusBannerVisible(running)
    }
}
