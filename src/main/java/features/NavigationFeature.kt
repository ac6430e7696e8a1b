package features

import android.content.Context
import com.zendelix.navigation.R

/** Turn-by-turn navigation needs both the track recorder and the route planner. */
object NavigationFeature {
    @JvmStatic
    fun isEnabled(context: Context?): Boolean {
        val res = context?.resources ?: return false
        return res.getBoolean(R.bool.track_recorder__enabled) && res.getBoolean(R.bool.route_planner__enabled)
    }
}
