package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import app.map.MapDownloadTask
import app.map.MapSettings
import se.LoadingLiveData
import se.MapSettingsManager
import util.LiveDataExtensions
import location.LocationUtils
import java.util.Locale

/**
 * Keeps the latest MapSettings from MapSettingsManager. It stays null until the first emission,
 * and loads made before then only get a map name when loadOAMap is set.
 */
class MapStyleViewModel(application: Application) : AndroidViewModel(application) {

    private var mapSettings: MapSettings? = null
    private var mapUrlLiveData: LoadingLiveData<String?>? = null
    private val mapSettingsObserver: Observer<MapDownloadTask>

    /**
     * Registered without a lifecycle owner, so every emission until this object is cleared replaces
     * mapSettings.
     */
    init {
        // Prepare MapSettings
        mapSettingsObserver = LiveDataExtensions.observeForever(MapSettingsManager.getInstance(application)) { mapDownloadTask: MapDownloadTask? ->
            updateMapSettings(
                application,
                mapDownloadTask
            )
        }
    }

    private fun updateMapSettings(
        application: Application,
        mapDownloadTask: MapDownloadTask?
    ) {
        // A null task clears the settings, so later loads without loadOAMap resolve to null.
        mapSettings = mapDownloadTask?.getMapSettings(application.applicationContext)
    }

    override fun onCleared() {
        super.onCleared()
        MapSettingsManager.getInstance(getApplication()).removeObserver(mapSettingsObserver)
        // Only the loader from the most recent loadMapUrl call is cancelled.
        mapUrlLiveData?.cancel()
    }

    /**
     * Return a LiveData that loads a 3D mode map URL.
     *
     * The live data will return null if no map name is available, or
     * if neither the snippet id nor both the zoom and the location are set.
     *
     * @param id         optional snippet id
     * @param zoom       custom map zoom
     * @param location   custom center position
     * @param loadOAMap  whether to load the OA map in summer style
     * @return the LiveData
     */
    fun loadMapUrl(
        id: String?,
        zoom: Double?,
        location: ApiLocation?,
        loadOAMap: Boolean
    ): LiveData<String?> {
        val liveData = MapUrlLiveData(
            loadOAMap,
            this,
            id,
            zoom,
            location,
            getApplication()
        )
        // Overwrites any earlier loader reference, so onCleared reaches only this one.
        mapUrlLiveData = liveData
        liveData.start()
        return liveData
    }

    /**
     * A LiveData that loads a 3D mode map URL.
     */
    class MapUrlLiveData constructor(
        private val loadOAMap: Boolean,
        private val viewModel: MapStyleViewModel,
        private val id: String?,
        private val customZoom: Double?,
        private val customCenter: ApiLocation?,
        application: Application
    ) : LoadingLiveData<String?>(application, null) {

        override fun loadValue() {
            // The OA map uses a fixed source and the summer style, whatever the user's settings.
            val mapName: String? = if (loadOAMap) {
                BaseMap.Source.OAC.mRawValue
            } else {
                viewModel.mapSettings?.baseMap()?.name
            }
            // With no map name no request is made and the value becomes null.
            if (mapName == null) {
                setValue(null)
                return
            }
            when {
                // A snippet id takes precedence over custom zoom and center.
                id != null -> {
                    sdk().projectX()
                        .map3DModeUrl(
                            id,
                            mapName.lowercase(Locale.ROOT),
                            if (loadOAMap) {
                                // Locale.ROOT keeps lowercasing the same on every device locale,
                                // for example for the Turkish dotless i.
                                BaseMapStyle.Name.SUMMER.mRawValue.lowercase(Locale.ROOT)
                            } else {
                                viewModel.mapSettings?.styleName()?.name?.lowercase(Locale.ROOT)
                            }
                        )
                        .async { url -> setValue(url) }
                }
                // Zoom and center are only used together. Either one alone falls through to null.
                customZoom != null && customCenter != null -> {
                    sdk().projectX()
                        .map3DModeUrl(
                            customZoom,
                            LocationUtils.toLocation(customCenter),
                            mapName.lowercase(Locale.ROOT),
                            if (loadOAMap) {
                                BaseMapStyle.Name.SUMMER.mRawValue.lowercase(Locale.ROOT)
                            } else {
                                viewModel.mapSettings?.styleName()?.name?.lowercase(Locale.ROOT)
                            }
                        )
                        .async { url -> setValue(url) }
                }
                else -> {
                    setValue(null)
                }
            }
        }
    }
}
