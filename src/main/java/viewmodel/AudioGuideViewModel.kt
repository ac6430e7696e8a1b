package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * State of the audio guide screen: the ids of the audio guide items near the user (null until
 * known, empty when there are none).
 */
class AudioGuideViewModel : ViewModel() {
    private val nearby = MutableLiveData<List<String>?>()

    val nearbyItems: LiveData<List<String>?> get() = nearby

    /** Publishes the items the audio guide found around the current position. */
    fun setNearbyItems(ids: List<String>?) {
        nearby.value = ids
    }
}
