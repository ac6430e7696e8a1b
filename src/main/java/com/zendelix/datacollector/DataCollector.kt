/*
 * Records GPS fixes while started and keeps running totals of distance and moving time across
 * start/pause cycles. Every change goes out to the listeners. start() resets the totals only from
 * STOPPED, so a resume after a pause continues the same recording, and segmentStart keeps the gap
 * between pause and resume out of the totals. Each fix builds a new DataCollectorBundle snapshot,
 * kept as latestData, and a flip of its low-speed flag fires a separate threshold callback.
 */
package com.zendelix.datacollector

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Records locations from Android's LocationManager while started and reports state, new
 * locations and the running totals ([DataCollectorBundle]) to its listeners.
 */
class DataCollector(context: Context) {

    enum class State { STOPPED, STARTED, PAUSED }

    interface Listener {
        fun onStateChanged(previous: State, current: State)
        fun onLocationsUpdated(locations: List<Location>)
        fun onDataUpdated(data: DataCollectorBundle)
        fun onTrackingThresholdCrossed(isLowSpeed: Boolean)
        fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean)
    }

    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * addListener keeps this list free of duplicates, and each notification walks a copy
     * (toList()), so a listener may add or remove listeners from inside a callback.
     */
    private val listeners = mutableListOf<Listener>()
    private val locations = mutableListOf<Location>()
    private var distance = 0f
    private var duration = 0L
    /** Index of the first location after the last start or resume: no stretch leads to it. */
    private var segmentStart = 0
    /**
     * Null until the first fix, so the first fix always fires onTrackingThresholdCrossed.
     */
    private var lowSpeed: Boolean? = null
    private val locationListener = LocationListener { onLocation(it) }

    var state = State.STOPPED
        private set

    var latestData: DataCollectorBundle? = null
        private set

    fun addListener(listener: Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun start() {
        if (state == State.STOPPED) {
            locations.clear()
            distance = 0f
            duration = 0L
        }
        // On a resume, the first new fix lands at index segmentStart and adds no stretch. For
        // example, with 5 stored fixes, segmentStart is 5, the 6th fix adds nothing and the 7th
        // adds the way from the 6th.
        segmentStart = locations.size
        setState(State.STARTED)
        requestUpdates()
    }

    fun pause() {
        // Pausing is allowed only from STARTED, while stop() works from any state.
        if (state != State.STARTED) return
        locationManager.removeUpdates(locationListener)
        setState(State.PAUSED)
    }

    fun stop() {
        locationManager.removeUpdates(locationListener)
        setState(State.STOPPED)
    }

    private fun setState(newState: State) {
        val previous = state
        // Setting the same state again sends no callback.
        if (previous == newState) return
        state = newState
        listeners.toList().forEach { it.onStateChanged(previous, newState) }
    }

    @SuppressLint("MissingPermission")
    private fun requestUpdates() {
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val permitted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // The signal is reported missing when either the fine-location permission or the GPS
        // provider is absent. For example, with permission granted and GPS off, listeners get
        // (true, false) and no updates are requested.
        listeners.toList().forEach { it.onGPSSignalStateChanged(!(permitted && gpsEnabled), gpsEnabled) }
        if (permitted && gpsEnabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, MIN_DISTANCE_M, locationListener, Looper.getMainLooper())
        }
    }

    private fun onLocation(location: Location) {
        // Drops any fix that arrives while paused or stopped.
        if (state != State.STARTED) return
        // Adds a stretch only when the previous fix belongs to the current segment.
        locations.lastOrNull()?.takeIf { locations.size > segmentStart }?.let { last ->
            distance += last.distanceTo(location)
            // A fix stamped earlier than its predecessor adds no time instead of subtracting some.
            duration += (location.time - last.time).coerceAtLeast(0)
        }
        locations.add(location)
        // A fix without speed counts as 0 m/s, which is below LOW_SPEED and so counts as low
        // speed.
        val bundle = DataCollectorBundle(locations.toList(), distance, duration, if (location.hasSpeed()) location.speed else 0f)
        latestData = bundle
        listeners.toList().forEach {
            // Listeners get only the new fix here, while the bundle carries all of them.
            it.onLocationsUpdated(listOf(location))
            it.onDataUpdated(bundle)
        }
        if (lowSpeed != bundle.isLowSpeed) {
            lowSpeed = bundle.isLowSpeed
            listeners.toList().forEach { it.onTrackingThresholdCrossed(bundle.isLowSpeed) }
        }
    }

    private companion object {
        const val INTERVAL_MS = 1000L
        const val MIN_DISTANCE_M = 2f
    }
}
