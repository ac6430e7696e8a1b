package viewmodel

import androidx.lifecycle.ViewModel
import com.mapbox.mapboxsdk.camera.CameraPosition

/** The last map camera of each screen, kept for the activity's life so a screen can return to it. */
class CameraViewModel : ViewModel() {
    private val positions = mutableMapOf<String, CameraPosition>()

    fun get(screenKey: String): CameraPosition? = positions[screenKey]

    fun save(screenKey: String, position: CameraPosition) {
        positions[screenKey] = position
    }
}
