package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.zendelix.showcase.framework.ModuleArgs

/** Creates the small content modules placed between lists, from their [ModuleArgs]. */
object ContentFragmentFactory {
    /** Flag of a module that draws a divider line. */
    const val FLAG_DIVIDER = 64

    @JvmStatic
    fun create(args: Bundle): Fragment = DividerFragment().apply { arguments = args }

    /** A horizontal line with the module's padding (dp) around it, or just the padding without the divider flag. */
    class DividerFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val args = requireArguments()
            val density = resources.displayMetrics.density
            val padding = (args.getInt(ModuleArgs.PADDING) * density).toInt()
            val margin = (args.getInt(ModuleArgs.MARGIN) * density).toInt()
            val line = View(inflater.context).apply {
                setBackgroundColor(0x1F000000)
                visibility = if (args.getInt(ModuleArgs.FLAGS) and FLAG_DIVIDER != 0) View.VISIBLE else View.INVISIBLE
            }
            return FrameLayout(inflater.context).apply {
                setPadding(margin, padding, margin, padding)
                addView(line, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxOf(1, density.toInt())))
            }
        }
    }
}
