/*
 * Gives the map fragment its location source from a route course manager. The manager is wrapped
 * once in a DataCollectorLocationLiveData, which both getLocationData returns and isTracking
 * reads.
 */
package app.ixvavio

import android.location.Location
import androidx.lifecycle.LiveData
import com.zendelix.navigation.DataCollectorLocationLiveData
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.showcase.map.MapBoxFragment

class RouteLocationProvider(routeCourseManager: RouteCourseManager) : MapBoxFragment.LocationProvider {
    private val locationLiveData = DataCollectorLocationLiveData(routeCourseManager)
    override fun getLocationData(): LiveData<Location> {
        return locationLiveData
    }

    /**
     * Evaluated on each read, so it reports whether the live data is currently started.
     */
    override val isTracking: Boolean
        get() = locationLiveData.isStarted()
}
