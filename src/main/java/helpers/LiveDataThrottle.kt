package helpers

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observes with at most one delivery per [minIntervalMs]; a value arriving sooner is held back and
 * the latest held value is delivered when the interval has passed.
 */
fun <T> LiveData<T>.observe(owner: LifecycleOwner, minIntervalMs: Long, observer: Observer<in T>) {
    val handler = Handler(Looper.getMainLooper())
    var lastDelivery = 0L
    var pending = false
    var latest: T? = null
    val deliver = Runnable {
        pending = false
        lastDelivery = SystemClock.elapsedRealtime()
        @Suppress("UNCHECKED_CAST")
        observer.onChanged(latest as T)
    }
    observe(owner) { value ->
        latest = value
        val wait = lastDelivery + minIntervalMs - SystemClock.elapsedRealtime()
        if (wait <= 0) {
            handler.removeCallbacks(deliver)
            deliver.run()
        } else if (!pending) {
            pending = true
            handler.postDelayed(deliver, wait)
        }
    }
    owner.lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) = handler.removeCallbacks(deliver)
    })
}
