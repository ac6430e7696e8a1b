package display

import android.app.Activity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object ScreenUtils {
    /** Height in px of the system navigation bar of [activity]'s window; 0 when hidden or unknown. */
    @JvmStatic
    fun navigationBarHeight(activity: Activity?): Int {
        val decor = activity?.window?.decorView ?: return 0
        return ViewCompat.getRootWindowInsets(decor)?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
    }
}
