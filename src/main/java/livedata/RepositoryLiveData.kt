package livedata

import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.BaseRequest

/**
 * Holds an object loaded from a local repository. The load runs once, when the data is first
 * observed; without a request (e.g. a new object) the value is only what is set on it.
 */
class RepositoryLiveData<T>(private val request: BaseRequest<T?>?) : MutableLiveData<T>() {
    private var loaded = false

    fun request(): BaseRequest<T?>? = request

    override fun onActive() {
        super.onActive()
        if (loaded || request == null) return
        loaded = true
        request.async { result -> if (result != null) value = result }
    }
}
