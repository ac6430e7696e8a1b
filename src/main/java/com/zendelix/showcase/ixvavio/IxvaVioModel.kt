package com.zendelix.showcase.ixvavio

import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.verbose.Track

/** The data types the track recorder service hands to its screens. */
class IxvaVioModel private constructor() {

    /** What the recording follows: nothing, a template track, or a route with guidance. */
    enum class TemplateMode { NONE, TEMPLATE, NAVIGATION }

    /** A one-off request of the service to its screen. */
    class Event(private val type: Type, private val trackId: String?) {
        enum class Type {
            /** A recording was stopped: its track should be opened in the editor. */
            EDIT_TRACK
        }

        fun type() = type
        fun trackId() = trackId

        private var handled = false

        /** True only the first time: the request is carried out once, not again when the screen comes back. */
        fun handle(): Boolean = !handled.also { handled = true }
    }

    /** The track being recorded and the route of the template it follows (if any). */
    class TrackingData(private val track: Track?, private val templateRoute: GeoJsonFeatureCollection?) {
        fun track() = track
        fun templateRoute() = templateRoute
    }
}
