/*
 * Wraps a function as a LiveData Observer and passes each value to it; two wrappers around the
 * same function compare equal and hash alike.
 */
package app.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver<T>(
        private val function: (t: T?) -> Unit)
    : Observer<T>, FunctionAdapter {

    /**
     * The non-null T is handed to a function that accepts T?, so the function must also handle
     * null.
     */
    override fun onChanged(value: T) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equality depends only on the function delegates.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> &&
                other is FunctionAdapter &&
                getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
