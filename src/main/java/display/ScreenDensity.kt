package display

import android.content.res.Resources
import android.util.DisplayMetrics

/** The density bucket of a screen, as used in icon URLs ("mdpi" ... "xxxhdpi"). */
class ScreenDensity private constructor(private val dpi: Int) {

    fun densityString(): String = when {
        dpi <= DisplayMetrics.DENSITY_LOW -> "ldpi"
        dpi <= DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
        dpi <= DisplayMetrics.DENSITY_HIGH -> "hdpi"
        dpi <= DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
        dpi <= DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
        else -> "xxxhdpi"
    }

    companion object {
        @JvmStatic
        fun fromResources(resources: Resources) = ScreenDensity(resources.displayMetrics.densityDpi)
    }
}
