package editing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ScrollView
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.showcase.framework.BaseFragment

/** Edits the description and the reachability text of a facility; changes go to the parent. */
class FacilityDetailsFragment : BaseFragment() {

    interface Listener {
        fun onTextChanged(key: TextType, text: String)
        fun onActivitiesSelected(activities: List<Category>)
        fun onReachabilityTypeSelected(reachabilityType: PlatformDataObject)
        fun onTouristicWaysChanged(touristicWays: List<PlatformDataObject>)
    }

    private val listener get() = parentFragment as? Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val form = inflater.context.formColumn()
        form.label(getString(R.string.description))
        form.input(args.getString(ARG_LONG)) { listener?.onTextChanged(TextType.LONG, it) }
        form.label(getString(R.string.reachability))
        form.input(args.getString(ARG_REACHABILITY)) { listener?.onTextChanged(TextType.REACHABILITY, it) }
        // The assigned touristic ways, each one unticked to remove it.
        val ways = args.getStringArray(ARG_WAY_IDS).orEmpty().zip(args.getStringArray(ARG_WAY_TITLES).orEmpty())
            .map { (id, title) -> PlatformDataObject.builder().id(id).title(title).build() }
        if (ways.isNotEmpty()) form.label(getString(R.string.touristicWays))
        val boxes = ways.map { way -> CheckBox(inflater.context).apply { text = way.title; isChecked = true; form.addView(this) } }
        boxes.forEach { box ->
            box.setOnCheckedChangeListener { _, _ -> listener?.onTouristicWaysChanged(ways.filterIndexed { i, _ -> boxes[i].isChecked }) }
        }
        return ScrollView(inflater.context).apply { addView(form) }
    }

    companion object {
        private const val ARG_LONG = "long_text"
        private const val ARG_REACHABILITY = "reachability_text"
        private const val ARG_WAY_IDS = "touristic_way_ids"
        private const val ARG_WAY_TITLES = "touristic_way_titles"

        @JvmStatic
        fun newInstance(facility: Facility) = FacilityDetailsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_LONG, facility.texts?.long)
                putString(ARG_REACHABILITY, facility.texts?.reachabilityText)
                putStringArray(ARG_WAY_IDS, facility.touristicWays.orEmpty().map { it.id }.toTypedArray())
                putStringArray(ARG_WAY_TITLES, facility.touristicWays.orEmpty().map { it.title }.toTypedArray())
            }
        }
    }
}
