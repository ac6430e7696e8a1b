/*
 * Turns each fix from a DataCollector into a course along the current route. The course records
 * the nearest route vertex, whether the fix lies within 30 m of it, and how much route length
 * remains from it. The matched location, or the raw one when off route or without a route, goes to
 * the location listeners, while courses and route changes go to the route listeners. The manager
 * registers with the collector when the first location listener arrives or a route is set, and it
 * drops the route itself once no more than 20 m remain.
 */
package com.zendelix.navigation

import android.location.Location
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.sdk.objects.geojson.GeoJson

/**
 * Follows the recorded locations along a route: matches each location to the nearest route
 * point, reports the course and tells when the route was left or the destination reached.
 */
class RouteCourseManager(private val dataCollector: DataCollector) : DataCollector.Listener {

    interface Listener {
        fun onRouteCourseUpdated(routeCourse: RouteCourse)
        fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean)
    }

    /** Receives the matched locations (the location source of route guidance). */
    fun interface LocationListener {
        fun onLocation(location: Location)
    }

    private val listeners = mutableListOf<Listener>()
    private val locationListeners = mutableListOf<LocationListener>()
    private var route: GeoJson? = null
    private var routePoints: List<Location> = emptyList()

    var course: RouteCourse? = null
        private set

    fun addListener(listener: Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun addLocationListener(listener: LocationListener) {
        // Only the first location listener attaches the manager to the collector.
        if (locationListeners.isEmpty()) dataCollector.addListener(this)
        locationListeners.add(listener)
    }

    fun removeLocationListener(listener: LocationListener) {
        locationListeners.remove(listener)
        // The manager detaches from the collector only when neither kind of listener is left.
        if (locationListeners.isEmpty() && listeners.isEmpty()) dataCollector.removeListener(this)
    }

    /** Guides along [newRoute]; null ends the guidance. */
    fun setRoute(newRoute: GeoJson?) {
        val old = route
        route = newRoute
        // Route vertices become Locations so that distanceTo applies to them. A null route gives
        // an empty list, and fixes then pass through unmatched.
        routePoints = newRoute?.joinedCoordinates().orEmpty().map { point ->
            Location("route").apply { latitude = point.latitude; longitude = point.longitude }
        }
        // Setting a route attaches the manager to the collector even without location listeners.
        if (newRoute != null) dataCollector.addListener(this)
        // A route set by the caller is reported with destinationReached false.
        listeners.toList().forEach { it.onRouteChanged(old, newRoute, false) }
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        val location = locations.lastOrNull() ?: return
        // Each fix scans every vertex and matches the nearest vertex, not the nearest point on a
        // segment.
        val nearest = routePoints.minByOrNull { it.distanceTo(location) }
        if (nearest == null) {
            locationListeners.toList().forEach { it.onLocation(location) }
            return
        }
        // The copy keeps the fix's time and other fields and replaces only the coordinates.
        val matched = Location(location).apply { latitude = nearest.latitude; longitude = nearest.longitude }
        // Sums the segment lengths from the nearest vertex to the end. For example, for vertices
        // A, B and C with 100 m and 15 m between them, a match at B leaves 15 m, which counts as
        // arrived, while a match at A leaves 115 m.
        val remaining = routePoints.drop(routePoints.indexOf(nearest)).zipWithNext { a, b -> a.distanceTo(b) }.sum()
        val newCourse = RouteCourse(nearest.distanceTo(location) <= OFF_ROUTE_METERS, RouteCourse.LocationMatch(location, matched))
        course = newCourse
        // Location listeners hear about a fix before the course listeners do.
        locationListeners.toList().forEach { it.onLocation(if (newCourse.onRoute) matched else location) }
        listeners.toList().forEach { it.onRouteCourseUpdated(newCourse) }
        // Arrival clears the route, so later fixes pass through raw; the manager stays attached to
        // the collector.
        if (remaining <= DESTINATION_METERS) {
            val old = route
            route = null
            routePoints = emptyList()
            listeners.toList().forEach { it.onRouteChanged(old, null, true) }
        }
    }

    /**
     * The manager uses no collector callback other than location updates.
     */
    override fun onStateChanged(previous: DataCollector.State, current: DataCollector.State) = Unit
    override fun onDataUpdated(data: DataCollectorBundle) = Unit
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) = Unit
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) = Unit

    private companion object {
        /** Farther than this from the route counts as off route. */
        const val OFF_ROUTE_METERS = 30f
        /** Closer than this to the route's end counts as arrived. */
        const val DESTINATION_METERS = 20f
    }
}
