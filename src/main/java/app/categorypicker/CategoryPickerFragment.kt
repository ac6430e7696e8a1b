/*
 * Shows one content type's category tree as an indented, checkable list and tracks the picked ids.
 * The Builder writes all settings into the arguments; onCreate seeds the selection, onViewCreated
 * loads the tree, show flattens it into rows, and each row click updates the selection and reports
 * the picked nodes. In single-selection mode with auto-close, a click also closes the picker
 * through closePicker.
 */
package app.categorypicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import app.categories.CategoryLoader
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.BaseModuleFragment
import livedata.CategoryTreeRepository

/**
 * Lets the user pick categories of one content type's tree. The choice goes to the parent's
 * [CategoryPickerListener]; closing tells the parent's BaseFragment.ChildFragmentListener and
 * BaseFragment.CloseRequestListener.
 */
class CategoryPickerFragment : BaseModuleFragment() {
    /**
     * Looked up on the parent fragment first, then the activity; gets the picked nodes in row
     * order after every click.
     */
    interface CategoryPickerListener {
        fun onCategoriesSelected(selectedCategories: List<CategoryTree>)
    }

    class Builder internal constructor() {
        private val args = Bundle()

        /** The tree of [type]; [expanded] lists all levels, [includeRoot] offers the root too. */
        fun categoryTree(type: CategoryLoader.Type, expanded: Boolean, includeRoot: Boolean) = tree(type.ooiType, expanded, includeRoot)

        /**
         * Maps the repository tree name to a content type by dropping "_TREE", e.g. POI_TREE gives
         * OoiType.POI; a name with no matching type makes valueOf throw.
         */
        fun categoryTree(type: CategoryTreeRepository.TreeType, expanded: Boolean, includeRoot: Boolean) =
            tree(OoiType.valueOf(type.name.removeSuffix("_TREE")), expanded, includeRoot)

        private fun tree(type: OoiType, expanded: Boolean, includeRoot: Boolean) = apply {
            args.putString(ARG_TYPE, type.name)
            args.putBoolean(ARG_EXPANDED, expanded)
            args.putBoolean(ARG_ROOT, includeRoot)
        }

        fun title(title: String?) = apply { args.putString(ARG_TITLE, title) }
        fun showIcons(show: Boolean) = apply { args.putBoolean(ARG_ICONS, show) }
        fun singleSelection(single: Boolean, autoClose: Boolean) = apply {
            args.putBoolean(ARG_SINGLE, single)
            args.putBoolean(ARG_AUTO_CLOSE, autoClose)
        }
        fun navigateUp(navigateUp: Boolean) = apply { args.putBoolean(ARG_NAVIGATE_UP, navigateUp) }
        fun navigateUpOnClose(navigateUp: Boolean) = navigateUp(navigateUp)
        /**
         * Null is stored as an empty list.
         */
        fun selectedIds(ids: Set<String>?) = apply { args.putStringArrayList(ARG_SELECTED, ArrayList(ids ?: emptySet())) }
        fun preselect(ids: Set<String>?) = selectedIds(ids)

        fun build(): CategoryPickerFragment = CategoryPickerFragment().also { it.arguments = args }
    }

    /** True unless the user picked something before the picker closed. */
    var wasCancelled = true
        /**
         * Set to false on the first row click, even when that click unselects.
         */
        private set

    /**
     * Rows in display order, each node with its depth; an index here equals the ListView position.
     */
    private var rows: List<Pair<CategoryTree, Int>> = emptyList()
    /**
     * Selected category ids; the reported list follows row order, not the order of selection.
     */
    private val selected = LinkedHashSet<String>()
    private var list: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes precedence over the preselection given to the Builder.
        selected.addAll(savedInstanceState?.getStringArrayList(ARG_SELECTED) ?: requireArguments().getStringArrayList(ARG_SELECTED) ?: emptyList())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(inflater.context).apply {
            choiceMode = if (requireArguments().getBoolean(ARG_SINGLE)) ListView.CHOICE_MODE_SINGLE else ListView.CHOICE_MODE_MULTIPLE
            setOnItemClickListener { _, _, position, _ -> onRowClicked(position) }
            list = this
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val type = OoiType.valueOf(requireArguments().getString(ARG_TYPE)!!)
        // The view may be destroyed before the tree arrives; list is null then and the result is
        // dropped.
        oax().categories().loadTree(type, false).async { tree -> if (tree != null && list != null) show(tree) }
    }

    override fun onDestroyView() {
        list = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(ARG_SELECTED, ArrayList(selected))
    }

    private fun show(tree: CategoryTree) {
        val args = requireArguments()
        val flat = mutableListOf<Pair<CategoryTree, Int>>()
        fun walk(node: CategoryTree, depth: Int) {
            flat.add(node to depth)
            // Children are walked when expanded, or always below depth 0, so a collapsed tree
            // still shows one level under each top row.
            if (args.getBoolean(ARG_EXPANDED) || depth == 0) node.children?.forEach { walk(it, depth + 1) }
        }
        // Without the root, the root's children become depth 0; e.g. collapsed, root R with child
        // A and grandchild B shows A and B, but with the root it shows R and A.
        if (args.getBoolean(ARG_ROOT)) walk(tree, 0) else tree.children?.forEach { walk(it, 0) }
        rows = flat
        val list = list ?: return
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_multiple_choice,
            flat.map { (node, depth) -> "  ".repeat(depth) + (node.title ?: node.id) })
        // Rows are ticked from the selection, so restored or preselected ids appear checked.
        flat.forEachIndexed { i, (node, _) -> list.setItemChecked(i, node.id in selected) }
    }

    private fun onRowClicked(position: Int) {
        val node = rows.getOrNull(position)?.first ?: return
        val args = requireArguments()
        // In single mode the set is emptied first, so the remove below fails and the clicked id is
        // added back: clicking A when A is chosen keeps A. In multi mode a click toggles, since a
        // successful remove leaves the id out.
        if (args.getBoolean(ARG_SINGLE)) selected.clear()
        if (!selected.remove(node.id) || args.getBoolean(ARG_SINGLE)) selected.add(node.id)
        wasCancelled = false
        val chosen = rows.map { it.first }.filter { it.id in selected }
        (parentFragment as? CategoryPickerListener ?: activity as? CategoryPickerListener)?.onCategoriesSelected(chosen)
        if (args.getBoolean(ARG_SINGLE) && args.getBoolean(ARG_AUTO_CLOSE)) closePicker()
    }

    private fun closePicker() {
        (parentFragment as? ChildFragmentListener)?.onChildFragmentClosed(this)
        (parentFragment as? CloseRequestListener)?.onRequestClose(this)
        if (!isAdded || parentFragmentManager.isStateSaved) return
        // Pops only when asked to and the back stack has an entry; otherwise the fragment removes
        // itself.
        if (requireArguments().getBoolean(ARG_NAVIGATE_UP) && parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    companion object {
        private const val ARG_TYPE = "tree_type"
        private const val ARG_EXPANDED = "expanded"
        private const val ARG_ROOT = "include_root"
        private const val ARG_TITLE = "title"
        private const val ARG_ICONS = "show_icons"
        private const val ARG_SINGLE = "single"
        private const val ARG_AUTO_CLOSE = "auto_close"
        private const val ARG_NAVIGATE_UP = "navigate_up"
        private const val ARG_SELECTED = "selected"

        @JvmStatic
        fun builder() = Builder()
    }
}
