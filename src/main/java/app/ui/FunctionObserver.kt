package app.ui

import androidx.lifecycle.Observer

class FunctionObserver(
        private val function: (t: Any?) -> kotlin.Unit)
    : Observer<Any?>, kotlin.jvm.`internal`.FunctionAdapter {

    override fun onChanged(t: Any?) {
        function(t)
    }

    override val functionDelegate: Function<*>
        get() = function

    /**
     * Equality follows the wrapped function, so two observers around the same lambda count as one,
     * for example when removing.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> &&
                other is kotlin.jvm.`internal`.FunctionAdapter &&
                functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
