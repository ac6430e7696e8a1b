package app.geo

import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

object BoundingBoxUtils {
    /** Area shown around a single point, in metres. */
    private const val POINT_PADDING = 500.0

    /** The area around the point of [ooi]; null when it has none. */
    @JvmStatic
    fun of(ooi: OoiSnippet?): BoundingBox? =
        ooi?.point?.let { BoundingBox.builder().points(listOf(it)).padding(POINT_PADDING).build() }
}
