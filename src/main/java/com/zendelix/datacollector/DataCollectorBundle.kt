package com.zendelix.datacollector

import android.location.Location

/** A snapshot of a recording: its locations, distance (m), moving time (ms) and current speed (m/s). */
class DataCollectorBundle(
    val locations: List<Location>,
    val distance: Float,
    val duration: Long,
    val speed: Float,
) {
    /** Slower than walking pace: the heading then comes from the compass, not from the movement. */
    val isLowSpeed: Boolean
        get() = speed < LOW_SPEED

    companion object {
        /** 1 m/s = 3.6 km/h. */
        const val LOW_SPEED = 1f
    }
}
