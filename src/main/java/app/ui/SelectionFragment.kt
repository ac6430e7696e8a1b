package app.ui

import android.graphics.drawable.Drawable
import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter
import n5.i_2
import o5.d_2

class SelectionFragment {

    /**
     * The same version value is passed as both constructor arguments of the base class.
     */
    class SelectionTarget(version: Int, private val owner: SelectionFragment, private val position: Int) :
        i_2<Drawable>(version, version) {
        override fun i(resource: Drawable, transition: d_2<in Drawable>?) {
            // If buttonOf returns null for the owner, the drawable is not applied.
            buttonOf(owner)?.setImage(resource, position)
        }

    }

    /**
     * Equality and hash follow the wrapped function, with the same rule as TeamActivityObserver.
     */
    internal class FunctionObserver<T>
    internal constructor(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {

        override val functionDelegate: Function<*>
            get() = function

        override fun equals(other: Any?): Boolean {
            return if (other is Observer<*> && other is FunctionAdapter) {
                functionDelegate == other.functionDelegate
            } else false
        }

        override fun hashCode(): Int {
            return functionDelegate.hashCode()
        }

        override fun onChanged(value: T) {
            function(value)
        }
    }
}
