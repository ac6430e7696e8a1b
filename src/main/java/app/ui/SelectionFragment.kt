package app.ui

import android.graphics.drawable.Drawable
import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class SelectionFragment {

    /** Shows the drawable loaded for one selection position. */
    fun interface ImageButton {
        fun setImage(drawable: Drawable, position: Int)
    }

    /** The button the loaded selection images go to; null while there is none. */
    var button: ImageButton? = null

    /**
     * The same size is passed as both constructor arguments of the base class, its width and height.
     */
    class SelectionTarget(size: Int, private val owner: SelectionFragment, private val position: Int) :
        SimpleTarget<Drawable>(size, size) {
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            // If buttonOf returns null for the owner, the drawable is not applied.
            buttonOf(owner)?.setImage(resource, position)
        }

    }

    /**
     * Equality and hash follow the wrapped function, with the same rule as TeamActivityObserver.
     */
    internal class FunctionObserver<T>
    internal constructor(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {

        override fun getFunctionDelegate(): Function<*> = function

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

private fun buttonOf(owner: SelectionFragment): SelectionFragment.ImageButton? = owner.button
