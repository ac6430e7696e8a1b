package se

import android.app.Application
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX

/**
 * Live data that loads its value itself: [start] runs [loadValue] once, [loadValue] may be run
 * again to reload, and after [cancel] results that still arrive are dropped. Values may be set
 * from any thread.
 */
abstract class LoadingLiveData<T>(protected val application: Application, initialValue: T?) : MutableLiveData<T>() {
    private var started = false

    @Volatile
    var isCancelled = false
        private set

    init {
        if (initialValue != null) super.setValue(initialValue)
    }

    /** The SDK client the loaders request with. */
    fun sdk(): OAX = OAX(application)

    /** Loads the value and publishes it with [setValue]. */
    abstract fun loadValue()

    fun start() {
        if (started) return
        started = true
        loadValue()
    }

    fun cancel() {
        isCancelled = true
    }

    override fun setValue(value: T?) {
        if (isCancelled) return
        if (Looper.myLooper() == Looper.getMainLooper()) super.setValue(value) else super.postValue(value)
    }
}
