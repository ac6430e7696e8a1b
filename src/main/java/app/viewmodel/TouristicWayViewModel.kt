package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

/**
 * The touristic ways a facility can belong to. The SDK has no platform data request for them yet,
 * so each load publishes an empty list.
 */
class TouristicWayViewModel : ViewModel() {
    val touristicWays: LiveData<List<PlatformDataObject>?> = MutableLiveData<List<PlatformDataObject>?>().also { it.value = emptyList() }

    fun reload() {
        (touristicWays as MutableLiveData).value = emptyList()
    }
}
