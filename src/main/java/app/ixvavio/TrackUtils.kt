package app.ixvavio

import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.verbose.Track
import app.tracking.IxvaVio
import com.zendelix.showcase.ixvavio.IxvaVioLogger
import se.TrackHolder

/** update value without additional logging **/
fun TrackHolder.updateTrackValue(newData: Track?) {
    storeTrack(this, newData)
}

/** update value with additional logging **/
fun TrackHolder.updateTrackValueWithLogging(callOrigin: String, crashlyticsLogger: Logger, newData: Track?) {
    checkAndStoreTrack(this, callOrigin, crashlyticsLogger, newData)
}

/**
 * Converts a single Segment into a GeoJson representation and adds the
 * inputType property to LINE_STRING features.
 */
fun Segment.segmentToGeoJson(): GeoJson {
    val originalGeoJson = asGeoJson()

    val finalFeatures = originalGeoJson.features
        .map { feature ->

            if (feature.geometry.type == GeoJson.Type.LINE_STRING) {
                // Only LINE_STRING features get the segment's inputType property. All other
                // features pass through unchanged.
                feature.newBuilder()
                    .addProperty("inputType", meta.inputType.mRawValue)
                    .build()
            } else {
                feature
            }
        }

    return GeoJsonUtils.merge(finalFeatures)
}

/**
 * Converts a Path of segments into a GeoJson representation. It will
 * iterate over each segment and add the inputType property if the
 * geometry type is LINE_STRING. All of these features are then merged
 * into a FeatureCollection.
 */
fun TourPath.tourPathToGeoJson(): GeoJson {
    return GeoJsonUtils.merge(
        segments.mapNotNull { segment ->
            segment.segmentToGeoJson()
        }
    )
}

//
// private helper functions to update Track Objects (GEOJSON)
//

/** update Track Object and store in trackHolder
 **
 ** trackHolder:         currently active TrackHolder
 ** newData:             actual new version of Track
 **/
private fun storeTrack(trackHolder: TrackHolder, newData: Track?) {
    // IxvaVio is notified before the holder's value is replaced.
    IxvaVio.onTrackUpdated(newData)

    // update track value
    trackHolder.updateValue(newData)
}

/** update Track Object but first log if the updated track looks invalid
 *    first check is about a decreasing segment count
 *    second check logs if the number of coordinates of one of the segments before the last one decreases
 *
 ** trackHolder:         currently active TrackHolder
 ** callOrigin:          calling function name (only relevant for logging)
 ** crashlyticsLogger:   crashlytics logging callback
 ** newData:             actual new version of Track
 **/
private fun checkAndStoreTrack(trackHolder: TrackHolder, callOrigin: String, crashlyticsLogger: Logger, newData: Track?) {
    //
    // check for decreasing segments
    //
    val currentData = trackHolder.value
    // With no previous value there is nothing to compare. The checks below only log, and the new
    // track is stored in every case.
    if (currentData != null) {
        // A null path or null segments list counts as zero segments. Replacing a track that has
        // segments with null therefore logs a drop.
        val currentSegmentCount = currentData.path?.segments?.size ?: 0
        val newSegmentCount = newData?.path?.segments?.size ?: 0

        if (currentSegmentCount > newSegmentCount) {
            trackHolder.sdk().configuration.logger.e("tracking_new_value_with_less_segments", "${callOrigin}_${currentSegmentCount}_${newSegmentCount}")
        } else if (currentSegmentCount == newSegmentCount) {
            // When the counts are equal, the three segments before the last one are compared. For
            // example, 6 segments checks indexes 4, 3 and 2. getOrNull turns negative indexes into
            // null, so those are skipped.
            for (i in 0..2) {
                val currentSegment = currentData.path?.segments?.getOrNull(currentSegmentCount - 2 - i)
                val newSegment = newData?.path?.segments?.getOrNull(newSegmentCount - 2 - i)

                if (currentSegment != null && newSegment != null) {
                    val currentCoordinatesCount = currentSegment.asGeoJson().joinedCoordinates().size
                    val newCoordinatesCount = newSegment.asGeoJson().joinedCoordinates().size

                    // A segment only counts as shrunk when it lost more than 10 coordinates. Going
                    // from 50 to 39 logs, but 50 to 40 does not.
                    val delta = 10
                    if ((currentCoordinatesCount - delta) > newCoordinatesCount) {
                        trackHolder.sdk().configuration.logger.e(IxvaVioLogger::class.java.simpleName,"updateValue() found segment with less coordinates than before: current (size=${currentCoordinatesCount}, id=${currentSegment.id}), new (size=${newCoordinatesCount}, id=${newSegment.id})\") - ${newSegment.meta?.isPauseSegment()}_${newCoordinatesCount}")
                        crashlyticsLogger.e(IxvaVioLogger::class.java.simpleName, "updateValue() found segment with less coordinates than before: current (size=${currentCoordinatesCount}, id=${currentSegment.id}), new (size=${newCoordinatesCount}, id=${newSegment.id})\") - ${newSegment.meta?.isPauseSegment()}_${newCoordinatesCount}", Exception("tracking_new_value_less_segment_coords"))

                        trackHolder.sdk().configuration.logger.e("tracking_new_value_less_segment_coords", "${callOrigin}_${currentSegmentCount}_${currentSegmentCount-2-i}_${newSegment.meta?.isPauseSegment()}_${newCoordinatesCount}")
                    }
                }
            }
        }
    }

    // update track value
    storeTrack(trackHolder, newData)
}
