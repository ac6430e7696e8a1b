package se

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import app.map.MapDownloadTask
import app.settings.AppSettings
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.map.BaseMap

/**
 * The project's base maps as the current user may use them: a new [MapDownloadTask] whenever the
 * maps or the user's pro membership change.
 */
class MapSettingsManager private constructor(private val app: Application) : MediatorLiveData<MapDownloadTask>() {
    private var baseMaps: List<BaseMap> = emptyList()
    private val user = AppSettings.getInstance(app)

    init {
        update()
        addSource(user) { update() }
    }

    /** Loads the project's base maps through the SDK while someone observes and none are loaded yet. */
    override fun onActive() {
        super.onActive()
        if (baseMaps.isEmpty()) OAX(app).projectX().baseMaps().async { maps -> if (!maps.isNullOrEmpty()) setBaseMaps(maps) }
    }

    /** Sets the project's base maps (from the project configuration). */
    fun setBaseMaps(maps: List<BaseMap>) {
        baseMaps = maps
        update()
    }

    private fun update() {
        value = MapDownloadTask(baseMaps, user.value?.membership?.isProUser == true)
    }

    companion object {
        @Volatile
        private var instance: MapSettingsManager? = null

        @JvmStatic
        fun getInstance(app: Application): MapSettingsManager =
            instance ?: synchronized(this) { instance ?: MapSettingsManager(app).also { instance = it } }
    }
}
