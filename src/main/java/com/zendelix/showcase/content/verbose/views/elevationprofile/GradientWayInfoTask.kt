/*
 * Builds a gradient way-type overlay for the elevation profile. It picks the interval config that
 * matches the view's mode and computes a slope for each step from snapshots of the locations and
 * distances. The view smooths these slopes, and they are rounded to whole percent or degrees.
 * Neighbouring equal values are merged, and each run becomes a titled element with at most one
 * legend entry per title. The result is always stored in trackWayInfo but shown only in gradient
 * mode, and a layout request is launched on Dispatchers.Main.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import com.zendelix.navigation.R
import com.zendelix.sdk.OA
import com.zendelix.sdk.objects.ooi.Element
import com.zendelix.sdk.objects.ooi.ElevationProfileModeConfig
import com.zendelix.sdk.objects.ooi.WayTypeInfo
import com.zendelix.sdk.objects.ooi.WaytypeLegendEntry
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView.GradientSegment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import strings.AlertDialogFactory
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.round

/**
 * Calculate gradients from a location list and set the [ElevationProfileView.trackWayInfo]
 * if there is a matching interval config in [modeConfigs] available.
 */
internal class GradientWayInfoTask(
        private val modeConfigs: List<ElevationProfileModeConfig>,
        private val view: ElevationProfileView
) {
    fun run() {
        val modeConfig = modeConfigs.firstOrNull { it.name == view.mode?.name } ?: return
        // Only interval configs produce segments; any other type returns and leaves trackWayInfo
        // unchanged.
        if (modeConfig.type != ElevationProfileModeConfig.Type.INTERVAL) return

        // Entries without a color, or with neither bound, are dropped before color lookup.
        val gradientValues = modeConfig.values.mapNotNull {
            if (it.min == null && it.max == null) return@mapNotNull null
            if (it.color == null) return@mapNotNull null
            it
        }

        // Both copies are taken under the same lock so that index i of one list pairs with index i
        // of the other.
        val (locations, locationDistances) = synchronized(view.lock) {
            CollectionUtils.safeCopy(view.locations) to CollectionUtils.safeCopy(view.locationDistances)
        }
        // With no distances this falls back to 1.0, so the divisions by trackLength below never
        // divide by zero.
        val trackLength = locationDistances.lastOrNull()?.toDouble() ?: 1.0
        // A size mismatch would misalign altitudes and distances, so the task aborts.
        if (locations.size != locationDistances.size) return

        val waySegments = locations.indices.mapNotNull { index ->
            // Ignore last point
            if (index == locations.size - 1) return@mapNotNull null
            var nextAlt = locations[index + 1].altitude
            var thisAlt = locations[index].altitude
            // fall back to other altitude
            if (nextAlt.isNaN() && index < locations.size - 2) {
                nextAlt = locations[index + 2].altitude
            }
            if (thisAlt.isNaN() && index >= 1) {
                thisAlt = locations[index - 1].altitude
            }
            // Rise over run, e.g. 5 m up over 100 m gives 0.05; zero distance or a NaN altitude
            // yields NaN or infinity, which becomes 0.0.
            val gradient = (nextAlt - thisAlt) / (locationDistances[index + 1] - locationDistances[index])
            var safeGradient = gradient.takeIf { g -> !g.isNaN() && !g.isInfinite() } ?: 0.0

            GradientSegment(locationDistances[index].toDouble(), locationDistances[index + 1].toDouble(), safeGradient)
        }

        val smoothSegments =
                view.smoothGradientsFor(waySegments, trackLength, view.scaleFactor / 100.0)

        val gradientInDegrees = modeConfig.unit == ElevationProfileModeConfig.Unit.DEGREE

        // Positions become fractions of the track; 0.05 becomes 5 percent, or atan(0.05) ≈ 2.86°
        // rounded to 3 in degree mode.
        val trackWaySegmentsPercentage = smoothSegments.map {
            GradientSegment(
                    it.from / trackLength,
                    it.to / trackLength,
                    round(if (gradientInDegrees) atan(it.gradient) * 180 / PI else it.gradient * 100).toInt().toDouble(),
            )
        }.toList()

        // Run-length merge: rounded gradients 3, 3, 5 become one 3 segment spanning both and one 5
        // segment.
        val groupedSimplifiedTrackWaySegmentsPercentage: List<GradientSegment> = buildList {
            var currentIndex = 0
            while (currentIndex < trackWaySegmentsPercentage.size) {
                val start = trackWaySegmentsPercentage[currentIndex].from
                val gradient = trackWaySegmentsPercentage[currentIndex].gradient
                var nextIndex = currentIndex + 1

                // currentIndex ends on the last equal segment, whose `to` closes the merged run.
                while (nextIndex < trackWaySegmentsPercentage.size && gradient == trackWaySegmentsPercentage[nextIndex].gradient) {
                    currentIndex = nextIndex
                    nextIndex += 1
                }

                val end = trackWaySegmentsPercentage[currentIndex].to
                add(GradientSegment(start, end, gradient))

                // Move to the next distinct gradient
                currentIndex = nextIndex
            }
        }

        val legendEntries = mutableListOf<WaytypeLegendEntry>()
        val elements = groupedSimplifiedTrackWaySegmentsPercentage.map {
            val gradient = it.gradient.takeIf { g -> !g.isNaN() } ?: 0.0
            val gradientString = AlertDialogFactory.text(view.context, if (gradientInDegrees) {
                R.string.unit_degrees
            } else {
                R.string.unit_percent
            }).format(round(gradient).toInt().toString()).resolve()
            // The legend keeps one entry per title, colored from the first segment that has that
            // title.
            if (legendEntries.none { entry -> entry.title == gradientString }) {
                legendEntries.add(WaytypeLegendEntry.builder()
                        .title(gradientString)
                        .color(view.getColorForValue(it.gradient, gradientValues))
                        .build())
            }
            Element.builder()
                    .from(it.from).to(it.to)
                    .title(gradientString)
                    .build()
        }
        view.trackWayInfo = WayTypeInfo.builder().elements(elements).legend(legendEntries).build()
        // Stored data is displayed only when the current mode is a gradient mode.
        if (view.mode?.isGradientMode == true) {
            view.showWayInfo(view.trackWayInfo)
        }

        OA(view.context).launch(Dispatchers.Main) { view.requestLayout() }
    }
}
