package app.ui

import androidx.lifecycle.Observer

/**
 * Wraps a lambda so that two observers wrapping the same function compare equal, for example when
 * removing an observer.
 */
class FunctionObserver<T>(
        private val function: (t: T?) -> kotlin.Unit)
    : Observer<T>, kotlin.jvm.`internal`.FunctionAdapter {

    override fun onChanged(value: T) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equality follows the wrapped function, so two observers around the same lambda count as one,
     * for example when removing.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> &&
                other is kotlin.jvm.`internal`.FunctionAdapter &&
                getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        // Matches equals, so equal observers hash alike.
        return getFunctionDelegate().hashCode()
    }
}
