package editing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.showcase.framework.BaseFragment

/**
 * Edits the signpost pole of a facility: its length and diameter (cm) and the chosen pole,
 * mounting and footing types, which can be cleared here. Changes go to the parent.
 */
class SignpostFragment : BaseFragment() {

    enum class PoleDimension { LENGTH, DIAMETER }

    enum class PoleProperty { POLE, MOUNTING, FOOTING }

    interface Listener {
        fun onSignpostDimensionChanged(key: PoleDimension, value: Int?)
        fun onSignpostPartSelected(key: PoleProperty, data: PlatformDataObject?)
    }

    private val listener get() = parentFragment as? Listener

    private fun label(e: Enum<*>) = e.name.lowercase().replaceFirstChar { it.uppercase() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val form = inflater.context.formColumn()
        PoleDimension.values().forEach { key ->
            form.label(label(key) + " (cm)")
            val value = args.getInt(key.name, 0)
            form.input(if (value > 0) value.toString() else null, numeric = true) {
                listener?.onSignpostDimensionChanged(key, it.toIntOrNull())
            }
        }
        PoleProperty.values().forEach { key ->
            val title = args.getString(key.name) ?: return@forEach
            form.label(label(key))
            form.addView(Button(inflater.context).apply {
                text = "$title  ✕"
                setOnClickListener {
                    listener?.onSignpostPartSelected(key, null)
                    visibility = View.GONE
                }
            })
        }
        return ScrollView(inflater.context).apply { addView(form) }
    }

    companion object {
        @JvmStatic
        fun newInstance(facility: Facility) = SignpostFragment().apply {
            val pole = facility.signpostInfo?.pole
            arguments = Bundle().apply {
                putInt(PoleDimension.LENGTH.name, pole?.length ?: 0)
                putInt(PoleDimension.DIAMETER.name, pole?.diameter ?: 0)
                putString(PoleProperty.POLE.name, pole?.poleType?.title)
                putString(PoleProperty.MOUNTING.name, pole?.mountingType?.title)
                putString(PoleProperty.FOOTING.name, pole?.footingType?.title)
            }
        }
    }
}
