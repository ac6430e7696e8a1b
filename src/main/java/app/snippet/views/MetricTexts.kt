package app.snippet.views

import app.units.UnitSystem
import java.util.Locale
import kotlin.math.roundToInt

private val imperial get() = UnitSystem.AUTO.resolve(Locale.getDefault()) == UnitSystem.IMPERIAL

/** A duration given in minutes, e.g. "2:05 h" or "45 min". */
class DurationText private constructor(private val minutes: Int) {
    fun toText(): String = if (minutes >= 60) String.format(Locale.getDefault(), "%d:%02d h", minutes / 60, minutes % 60) else "$minutes min"

    /** Spoken form, e.g. "2 h 5 min"; [short] leaves out the minutes of durations over an hour. */
    fun toDescription(short: Boolean): String = when {
        minutes < 60 -> "$minutes min"
        short || minutes % 60 == 0 -> "${minutes / 60} h"
        else -> "${minutes / 60} h ${minutes % 60} min"
    }

    companion object {
        @JvmStatic
        fun of(minutes: Double): DurationText = DurationText(minutes.roundToInt())
    }
}

/** A distance given in metres, e.g. "850 m", "12.3 km" (feet and miles for imperial users). */
object LengthText {
    @JvmStatic
    fun format(meters: Int): String = if (imperial) {
        val miles = meters / 1609.344
        if (miles < 0.1) "${(meters * 3.28084).roundToInt()} ft" else String.format(Locale.getDefault(), "%.1f mi", miles)
    } else if (meters < 1000) {
        "$meters m"
    } else {
        String.format(Locale.getDefault(), "%.1f km", meters / 1000.0)
    }
}

/** A height difference given in metres, e.g. "1,234 m" (feet for imperial users). */
object ElevationText {
    @JvmStatic
    fun format(meters: Int): String =
        if (imperial) String.format(Locale.getDefault(), "%,d ft", (meters * 3.28084).roundToInt())
        else String.format(Locale.getDefault(), "%,d m", meters)
}
