package se

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * Live data whose value is merged from several sources: each source's values go to the handler
 * given for it, which sets this value. Sources that load themselves are started by [start] and
 * stopped by [cancel].
 */
class MergedLiveData<T>(private val application: Application) : MediatorLiveData<T>() {
    private val sources = mutableListOf<LiveData<*>>()
    private var cancelled = false

    fun <S> observeSource(source: LiveData<S>, onChanged: (S?) -> Unit) {
        sources.add(source)
        addSource(source) { if (!cancelled) onChanged(it) }
    }

    /** Starts the loading sources; the others deliver as soon as this live data is observed. */
    fun start() {
        sources.forEach { (it as? LoadingLiveData<*>)?.start() }
    }

    fun cancel() {
        cancelled = true
        sources.forEach {
            (it as? LoadingLiveData<*>)?.cancel()
            removeSource(it)
        }
        sources.clear()
    }
}
