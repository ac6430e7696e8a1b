package com.zendelix.navigation

import android.location.Location
import androidx.lifecycle.LiveData

/** The locations of route guidance (matched to the route while on it), active while observed. */
class DataCollectorLocationLiveData(private val routeCourseManager: RouteCourseManager) : LiveData<Location>() {

    private val listener = RouteCourseManager.LocationListener { postValue(it) }
    private var started = false

    fun isStarted(): Boolean = started

    override fun onActive() {
        started = true
        routeCourseManager.addLocationListener(listener)
    }

    override fun onInactive() {
        started = false
        routeCourseManager.removeLocationListener(listener)
    }
}
