package app.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/** Calls [block] once with the first non-null value, now or when it arrives. */
fun <T> LiveData<T>.observeValue(block: (T) -> Unit) {
    observeForever(object : Observer<T> {
        override fun onChanged(value: T) {
            if (value == null) return
            removeObserver(this)
            block(value)
        }
    })
}
