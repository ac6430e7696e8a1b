/*
 * Edits a basket's title, long description and publish state, and embeds a list of its entries.
 * onCreateView finds the fields and hooks each one so that every edit is written into the view
 * model's builder through update. bindData copies a loaded basket back into those same fields and
 * sets the publish switch, so it relies on onCreateView having found them first. The other
 * overrides decide whether saving, deleting, duplicating and preview are allowed, and saving is
 * refused while the title is blank.
 */
package app.ui

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.ViewModelProvider
import app.snippet.ContentListFragment
import app.snippet.SnippetListFragment
import app.viewmodel.BasketViewModel
import app.viewmodel.EditViewModel
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.navigation.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Basket
import app.annotation.MarkerAnnotation
import app.emptystate.EmptyStateBuilder
import helpers.EditTextWatcher
import app.common.TextBinder
import checks.FragmentChecks
import app.utils.TextsBuilder
import app.binding.ViewBinder

/**
 * Also listens to the embedded content list; its edit action opens a dialog over the basket's
 * entries.
 */
class EditBasketFragment : BaseEditFragment<Basket, Basket.Builder>(),
    ContentListFragment.ContentListListener {

    /**
     * These views are found in onCreateView and stay null until then, which is why bindData and
     * the save check use null-safe access on them.
     */
    private var titleEdit: EditText? = null
    private var descriptionEdit: EditText? = null
    private var publishSwitch: MaterialSwitch? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a root view from the base class, no fields are looked up and nothing is bound.
        val viewRoot = super.onCreateView(inflater, container, savedInstanceState) ?: return null

        val binder = ViewBinder(viewRoot)
        val toolbar = findToolbar()
        if (toolbar != null) {
            // When the layout has a toolbar, its navigation icon is replaced with a close icon.
            toolbar.navigationIcon = AppCompatResources.getDrawable(
                requireContext(), com.zendelix.alpeadriatrail.R.drawable.ic_close_material_24dp
            )
        }
        titleEdit = binder.find<EditText>(com.zendelix.alpeadriatrail.R.id.edit_text_title)
        addTextWatcher(titleEdit, object : EditTextWatcher {
            override fun onTextEdited(editable: Editable) {
                // Each edit writes the whole current title into the builder.
                viewModel.update { title(editable.toString()) }
            }
        })
        descriptionEdit = binder.find<EditText>(com.zendelix.alpeadriatrail.R.id.edit_text_long)
        setupDescription(descriptionEdit, object : EditTextWatcher {
            override fun onTextEdited(editable: Editable) {
                // Rebuilds the texts from the ones already in the builder, replacing only the long
                // text with the edited value.
                viewModel.update { editCollection ->
                    texts(
                        TextsBuilder.from(editCollection.getTexts())
                            .longText(editable.toString())
                            .build()
                    )
                }
            }
        })
        publishSwitch = binder.find(com.zendelix.alpeadriatrail.R.id.switch_publish)
        // The switch gets a warning source that reports an empty-basket warning only when the
        // loaded basket has zero items.
        setupPublishSwitch(publishSwitch, warningProvider { findEmptyCollectionWarning() })

        return binder.root()
    }

    override fun bindData(data: Basket?) {
        // Null data is ignored before any header or field binding happens.
        if (data == null) {
            return
        }

        bindHeader()
        bindFields()

        TextBinder.bind(titleEdit, data.title)
        TextBinder.bind(descriptionEdit, data.getTexts()?.getLong())

        if (publishSwitch != null) {
            // The switch is checked only for the PUBLISHED workflow state; a missing meta leaves
            // it unchecked.
            publishSwitch!!.isChecked =
                data.getMeta()?.getWorkflow() == Meta.WorkflowState.PUBLISHED
        }

        // Non-owned DMS content can only be published with the publish permission
        if (resources.getBoolean(R.bool.dms__enabled)
            && !RepositoryManager.instance(requireContext()).utils().isOwnedContent(data)
        ) {
            if (publishSwitch != null) {
                // The switch is enabled only when the meta exists, has a permission list and that
                // list contains PUBLISH; owned content, or a disabled DMS flag, leaves its enabled
                // state as it was.
                publishSwitch!!.isEnabled =
                    data.getMeta() != null && data.getMeta().getPermissions() != null &&
                            data.getMeta().getPermissions().contains(Permission.PUBLISH)
            }
        }

        // Embedded content list
        if (getChildFragmentManager().findFragmentByTag("item_snippets_fragment") == null && FragmentChecks.isUsable(
                this
            )
        ) {
            // The tag lookup stops repeated bindData calls from adding a second list, so the list
            // is added once, bound to this basket's id and with the delete menu on its entries.
            getChildFragmentManager().beginTransaction()
                .add(
                    com.zendelix.alpeadriatrail.R.id.edit_basket_items_fragment_container,
                    ContentListFragment.builder()
                        .setTitle(getString(R.string.list_entries))
                        .setShowTitle(true)
                        .showToolbar(true)
                        .setRefreshable(true)
                        .setSnippetList(
                            SnippetListFragment.builder()
                                .setLayout(5)
                                .setOoiId(data.getId())
                                .setBackgroundColor(R.color.oa_white)
                                .setSelectable(false)
                                .setPageSize(0)
                                .setEmptyState(
                                    EmptyStateBuilder.create()
                                        .setTitle(getString(R.string.list_empty_title))
                                        .setText(getString(R.string.list_empty_text))
                                        .build()
                                )
                                .setMenu(com.zendelix.alpeadriatrail.R.menu.delete_menu)
                        )
                        .build(), "item_snippets_fragment"
                )
                .commit()
        }
    }

    override fun getDeleteMessageRes(): Int {
        return R.string.alert_delete_collection_text
    }

    /**
     * After the base state update, the menu and fields are refreshed so that they follow the new
     * state.
     */
    override fun onUpdateState() {
        super.onUpdateState()

        refreshMenu()
        bindFields()
    }

    /** A list is saved only with a title. */
    override fun onSaveRequested() {
        // A title that is null, empty or only spaces, such as "   ", sets an error on the title
        // field and returns without calling the base save.
        if (viewModel.data().value?.title.isNullOrBlank()) {
            titleEdit?.error = getString(com.zendelix.alpeadriatrail.R.string.list_title_required)
            return
        }
        super.onSaveRequested()
    }

    override fun canDelete(): Boolean {
        // Both checks must give null: deletion is offered only when asBasketId recognises neither
        // the argument id nor the loaded basket's id.
        return BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null
                && BasketsRepository.BasketId.asBasketId(viewModel.data.value?.id) == null
    }

    /**
     * Follows the same rule as canDelete.
     */
    override fun canDuplicate(): Boolean {
        return BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null
                && BasketsRepository.BasketId.asBasketId(viewModel.data.value?.id) == null
    }

    override fun hasPreview(): Boolean {
        return false
    }

    override fun onEditClick(fragment: ContentListFragment?) {
        // Does nothing until a basket with an id is loaded; after that it pushes an edit dialog
        // that lists that basket's entries with the delete menu.
        val id = viewModel.data.value?.id
        if (id != null) {
            val editSnippetDialog = EditSnippetDialog.newInstance(
                getString(R.string.edit), SnippetListFragment
                    .builder()
                    .setLayout(2)
                    .setOoiId(id)
                    .setBackgroundColor(R.color.oa_white)
                    .setEmptyState(
                        EmptyStateBuilder.create()
                            .setTitle(getString(R.string.list_empty_title))
                            .setText(getString(R.string.list_empty_text))
                            .build()
                    )
                    .setMenu(com.zendelix.alpeadriatrail.R.menu.delete_menu),
            )

            getNavigator().push(editSnippetDialog, null)
        }
    }

    override fun onListReady(fragment: ContentListFragment?) {
    }

    private fun findEmptyCollectionWarning(): Pair<String, Boolean>? {
        // A null item list gives a null size, which is not 0, so only a loaded basket with exactly
        // zero items produces the warning title, passed with the flag true.
        if (viewModel.data.value?.items?.size == 0) {

            return Pair(
                getString(R.string.alert_title_publish_empty_collection),
                true
            )
        }

        return null
    }

    override fun createViewModel(): EditViewModel<Basket, Basket.Builder> {
        // The provider is scoped to this fragment, so it returns the BasketViewModel held for this
        // fragment.
        return ViewModelProvider(this).get(BasketViewModel::class.java)
    }

    companion object {
        @JvmStatic
        @MarkerAnnotation
        fun create(ooiId: String? = null):EditBasketFragment {
            // The title resource is always set, but ooi_id is stored only when an id is given, so
            // create() with no id leaves canDelete's argument check reading null.
            val fragment = EditBasketFragment()
            val args = Bundle()
            args.putInt("module_title_id", R.string.newList)
            if (ooiId != null) {
                args.putString("ooi_id", ooiId)
            }

            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutResource(): Int {
        return com.zendelix.alpeadriatrail.R.layout.layout_edit_basket
    }

    override fun onViewsReady() {

    }
}
