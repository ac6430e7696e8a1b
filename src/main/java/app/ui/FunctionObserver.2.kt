package app.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Wraps a lambda so that two observers wrapping the same function compare equal, for example when
 * removing an observer.
 */
class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {

    override fun onChanged(value: Any?) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equal only to another FunctionAdapter observer with an equal delegate.
     */
    override fun equals(other: Any?): Boolean {
        when {
            other is Observer<*> -> {
                return when (other) {
                    is FunctionAdapter -> this.getFunctionDelegate() == other.getFunctionDelegate()
                    else -> false
                }
            }
            else -> return false
        }
    }

    override fun hashCode(): Int {
        // Matches equals, so equal observers hash alike.
        return getFunctionDelegate().hashCode()
    }

}
