/*
 * Lets the user pick persons from those the community service returns as possible responsibles.
 * All options live in the fragment arguments, filled by the Builder, so they survive recreation.
 * onCreateView builds the title, list and done button and starts the fetch. showPersons fills the
 * list and checks the preselected ids. The done button is enabled only when an empty choice is
 * allowed or something is checked. Done hands the checked persons to the parent's Listener and
 * pops the back stack.
 */
package persons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import fragments.UserNameFormatter

/**
 * Picks persons among those who may be made responsible (loaded from the community service). The
 * choice goes to the parent's [Listener] and the picker closes.
 */
class PersonPickerFragment : Fragment() {

    interface Listener {
        fun onResponsiblePersonsSelected(responsibles: List<UserSnippet>)
    }

    class Builder {
        private val args = Bundle()

        fun title(title: String?) = apply { args.putString(ARG_TITLE, title) }
        fun allowMultiple(allow: Boolean) = apply { args.putBoolean(ARG_MULTIPLE, allow) }
        fun allowEmpty(allow: Boolean) = apply { args.putBoolean(ARG_EMPTY, allow) }
        /**
         * A null set is stored as an empty list, so nothing is preselected.
         */
        fun preselectedIds(ids: Set<String>?) = apply { args.putStringArrayList(ARG_SELECTED, ArrayList(ids.orEmpty())) }
        fun build() = PersonPickerFragment().also { it.arguments = args }
    }

    /**
     * Row i of the list shows persons[i]. selected() depends on this order.
     */
    private var persons: List<User> = emptyList()
    private var listView: ListView? = null
    private var doneButton: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = inflater.context
        val title = TextView(context).apply { text = args.getString(ARG_TITLE) }
        val list = ListView(context).apply {
            // Single or multiple choice, as set by allowMultiple.
            choiceMode = if (args.getBoolean(ARG_MULTIPLE)) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_SINGLE
            // Each tap can change the selection, so the done button is re-evaluated.
            setOnItemClickListener { _, _, _, _ -> updateDoneButton() }
        }
        val done = Button(context).apply {
            setText(android.R.string.ok)
            setOnClickListener { onDone() }
        }
        listView = list
        doneButton = done
        // No rows exist yet, so until the data arrives done is enabled only when an empty choice
        // is allowed.
        updateDoneButton()
        // A null answer shows an empty list.
        OAX(context).cms().communityAddon().fetchResponsibles().async { users -> showPersons(users.orEmpty()) }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(done)
        }
    }

    override fun onDestroyView() {
        // Clears the view references, so a fetch that completes later finds no view and is
        // ignored.
        listView = null
        doneButton = null
        super.onDestroyView()
    }

    private fun showPersons(users: List<User>) {
        // Does nothing once the view is gone.
        val list = listView ?: return
        persons = users
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_multiple_choice,
            users.map { UserNameFormatter.format(it) ?: it.id })
        val preselected = requireArguments().getStringArrayList(ARG_SELECTED).orEmpty()
        // Checks a row when its user id is among the preselected ids. Ids that match no row are
        // ignored.
        users.forEachIndexed { i, user -> list.setItemChecked(i, user.id in preselected) }
        updateDoneButton()
    }

    private fun selected(): List<UserSnippet> {
        val checked = listView?.checkedItemPositions ?: return emptyList()
        // Rows missing from the checked positions read as unchecked.
        return persons.filterIndexed { i, _ -> checked.get(i) }
    }

    private fun updateDoneButton() {
        doneButton?.isEnabled = requireArguments().getBoolean(ARG_EMPTY) || selected().isNotEmpty()
    }

    private fun onDone() {
        (parentFragment as? Listener)?.onResponsiblePersonsSelected(selected())
        parentFragmentManager.popBackStack()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()

        private const val ARG_TITLE = "title"
        private const val ARG_MULTIPLE = "allow_multiple"
        private const val ARG_EMPTY = "allow_empty"
        private const val ARG_SELECTED = "preselected_ids"
    }
}
