package app.display

import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

/** Converts density independent sizes to pixels and reports the size of the navigation bars. */
object DisplayUtils {
    @JvmStatic
    fun dpToPxFloat(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dpToPxFloat(context, dp).roundToInt()

    @JvmStatic
    fun toPixels(context: Context, dp: Float): Int = dpToPx(context, dp)

    @JvmStatic
    fun toPixelsFloat(context: Context, dp: Float): Float = dpToPxFloat(context, dp)

    @JvmStatic
    fun dp(context: Context, dp: Float): Int = dpToPx(context, dp)

    @JvmStatic
    fun dpAsPx(context: Context, dp: Float): Int = dpToPx(context, dp)

    /** Height of the bottom navigation bar (56 dp). */
    @JvmStatic
    fun getBottomNavigationHeight(context: Context): Int = dpToPx(context, 56f)

    /** Width of the navigation rail used on large screens (80 dp). */
    @JvmStatic
    fun getNavigationRailWidth(context: Context): Int = dpToPx(context, 80f)

    /** Height of the system navigation bar at the bottom of the screen, 0 when there is none. */
    @JvmStatic
    fun getBottomInset(context: Context): Int {
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
