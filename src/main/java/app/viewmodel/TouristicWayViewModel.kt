package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

/** The touristic ways a facility can belong to, from the SDK's platform data; null after a failed load. */
class TouristicWayViewModel(application: Application) : AndroidViewModel(application) {
    val touristicWays: LiveData<List<PlatformDataObject>?> = MutableLiveData<List<PlatformDataObject>?>().also { load(it) }

    fun reload() = load(touristicWays as MutableLiveData)

    private fun load(target: MutableLiveData<List<PlatformDataObject>?>) {
        OAX(getApplication()).platformData().loadTouristicWays().async { target.value = it }
    }
}
