package com.zendelix.navigation

import android.location.Location

/** Where the user is relative to the route: the raw location, its match on the route, on/off route. */
class RouteCourse(val onRoute: Boolean, val locationMatch: LocationMatch) {
    class LocationMatch(val rawLocation: Location, val matchedLocation: Location)
}
