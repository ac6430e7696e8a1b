/*
 * Computes the surface area of a latitude/longitude box on a sphere.
 */
package geo

import com.zendelix.sdk.objects.BoundingBox
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

object AreaCalculator {
    private const val EARTH_RADIUS_M = 6_371_008.8

    /** Area of [box] on the sphere in square metres. */
    @JvmStatic
    fun calculate(box: BoundingBox): Double {
        val sw = box.southWest
        val ne = box.northEast
        val rad = PI / 180.0
        val width = abs(ne.longitude - sw.longitude) * rad
        // The area is R² × width in radians × |sin north − sin south|; for example, a box from 0°
        // to 1° N and 1° wide gives about 1.24e10 m².
        return EARTH_RADIUS_M * EARTH_RADIUS_M * width * abs(sin(ne.latitude * rad) - sin(sw.latitude * rad))
    }
}
