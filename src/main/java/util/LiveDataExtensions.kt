package util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

object LiveDataExtensions {

    /** Delivers the next value (the current one, if set) to [onValue] once, then stops observing. */
    @JvmStatic
    fun <T> observeOnce(liveData: LiveData<T>, owner: LifecycleOwner, onValue: (T?) -> Unit) {
        liveData.observe(owner, object : Observer<T> {
            override fun onChanged(value: T) {
                liveData.removeObserver(this)
                onValue(value)
            }
        })
    }

    /** Observes without a lifecycle; the returned observer removes it again. */
    @JvmStatic
    fun <T> observeForever(liveData: LiveData<T>, onValue: (T?) -> Unit): Observer<T> =
        Observer<T> { onValue(it) }.also { liveData.observeForever(it) }
}
