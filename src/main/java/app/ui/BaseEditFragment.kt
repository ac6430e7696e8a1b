package app.ui

import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.picker.ImagePickerFragment
import app.viewmodel.EditViewModel
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * Screen that edits one object of type [T]: a tool bar with save and delete, the form of the
 * subclass's layout, and the [EditViewModel] that loads the object named by the "ooi_id" argument
 * (a new one without it). Subclasses fill in the hooks they need; both naming styles of the edit
 * screens are called.
 */
abstract class BaseEditFragment<T : OoiDetailed, B : OoiDetailedBuilder<B, T>> : BaseModuleFragment(),
    BaseFragment.CloseRequestListener, ImagePickerFragment.ImagePickerListener {

    /** Runs [block] with the map controller once the map is ready. */
    inner class MapAccess {
        fun whenMapReady(block: (MapBoxFragment.MapController) -> Unit) = withMapController(ResultListener { block(it) })
    }

    lateinit var viewModel: EditViewModel<T, B>
        private set

    private var toolbar: Toolbar? = null
    private var content: View? = null
    private var footer: View? = null
    private var loadingState: LoadingStateView? = null
    private var imageUpload: View? = null

    protected abstract fun createViewModel(): EditViewModel<T, B>

    fun viewModel(): EditViewModel<T, B> = viewModel

    // Hooks (both naming styles)
    open fun layoutResId(): Int = 0
    open fun getLayoutResource(): Int = 0
    open fun deleteAlertTextResId(): Int = 0
    open fun getDeleteMessageRes(): Int = 0
    open fun discardAlertTextResId(): Int = 0
    open fun getSuccessMessageResId(): Int = 0
    open fun onDataChanged(data: T?) {}
    open fun bindData(data: T?) {}
    open fun onDataLoaded(data: T?) {}
    open fun onViewReady() {}
    open fun onViewsReady() {}
    open fun onUpdateState() {}
    /** The form of screens without a layout resource. */
    open fun createFormView(inflater: LayoutInflater): View? = null
    open fun canDelete(): Boolean = true
    open fun canDuplicate(): Boolean = false
    open fun hasPreview(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = createViewModel()
        viewModel.load(arguments?.getString("ooi_id"), arguments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val bar = Toolbar(context).apply {
            setNavigationOnClickListener { onCloseRequested() }
            setOnMenuItemClickListener { item ->
                if (item.itemId == ITEM_SAVE) onSaveRequested() else confirmDelete()
                true
            }
        }
        toolbar = bar
        val form = listOf(layoutResId(), getLayoutResource()).firstOrNull { it != 0 }?.let { inflater.inflate(it, null, false) }
            ?: createFormView(inflater) ?: return null
        content = form
        val upload = Button(context).apply {
            setText(com.zendelix.alpeadriatrail.R.string.images)
            setOnClickListener { openImagePicker() }
        }
        imageUpload = upload
        val loading = LoadingStateView(context, null).apply { visibility = View.GONE }
        loadingState = loading
        val body = FrameLayout(context).apply {
            addView(ScrollView(context).apply { addView(form) })
            addView(loading, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            addView(upload)
            addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshMenu()
        viewModel.data().observe(viewLifecycleOwner) { dispatch(it) }
        viewModel.editState().observe(viewLifecycleOwner) { state ->
            setLoadingState(if (state == EditViewModel.EditState.LOADING || state == EditViewModel.EditState.SAVING) LoadingStateView.State.BUSY else LoadingStateView.State.IDLE)
            onUpdateState()
            when (state) {
                EditViewModel.EditState.SAVED -> onSaved()
                EditViewModel.EditState.DELETED -> onDeleted()
                else -> Unit
            }
        }
        onViewReady()
        onViewsReady()
    }

    override fun onDestroyView() {
        toolbar = null
        content = null
        footer = null
        loadingState = null
        imageUpload = null
        super.onDestroyView()
    }

    private fun dispatch(data: T?) {
        onDataChanged(data)
        bindData(data)
        onDataLoaded(data)
    }

    /** Shows the current data in the form again. */
    open fun updateViews() {
        if (view != null) dispatch(viewModel.data().value)
    }

    // Parts of the screen

    fun toolbar(): Toolbar? = toolbar
    override fun findToolbar(): Toolbar? = toolbar
    /** The form (the whole view before the form exists). */
    override fun contentView(): View? = content ?: view
    fun findFooterView(): View? = footer

    /** The button that adds images to the object through the image picker. */
    fun imageUploadView(): View? = imageUpload

    fun openImagePicker() {
        if (!childFragmentManager.isStateSaved) childFragmentManager.beginTransaction().add(ImagePickerFragment.newInstance(), TAG_IMAGE_PICKER).commit()
    }

    /** The picker makes images of the picked files itself. */
    override fun onImageUriSelected(fragment: ImagePickerFragment, uri: Uri, location: Location?): Boolean = false

    /** Picked images are attached to the object after its own. */
    override fun onImagesChosen(fragment: ImagePickerFragment, images: List<Image>) = viewModel.update { current ->
        (this as OoiBaseBuilder<*, *>).images(current.images.orEmpty() + images)
    }

    fun mapFragment(): MapAccess = MapAccess()

    /** Runs [block] with the controller of the map shown behind the form. */
    fun withDefaultMap(block: (MapBoxFragment.MapController) -> Unit) = withMapController(ResultListener { block(it) })

    fun setLoadingState(state: LoadingStateView.State) {
        loadingState?.let {
            it.visibility = if (state == LoadingStateView.State.IDLE) View.GONE else View.VISIBLE
            it.setState(state)
        }
    }

    /** Save is offered always, delete (the app's delete menu) when [canDelete]. */
    fun refreshMenu() {
        val bar = toolbar ?: return
        bar.menu.clear()
        bar.menu.add(Menu.NONE, ITEM_SAVE, 0, android.R.string.ok).setIcon(android.R.drawable.ic_menu_save)
            .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
        if (canDelete()) bar.inflateMenu(com.zendelix.alpeadriatrail.R.menu.delete_menu)
    }

    /** Shows the object's title in the tool bar. */
    fun bindHeader() {
        toolbar?.title = viewModel.data().value?.title?.takeIf { it.isNotEmpty() } ?: moduleTitle()
    }

    /** Save is possible only while there are changes. */
    fun bindFields() {
        toolbar?.menu?.findItem(ITEM_SAVE)?.isEnabled = viewModel.isEditing()
    }

    // Text fields

    private fun watcher(field: EditText, onEdit: (Editable) -> Unit) = field.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            // Text put in by the form itself is not an edit.
            if (field.hasFocus()) onEdit(s)
        }
    })

    fun addTextWatcher(field: EditText?, watcher: app.common.EditTextWatcher) {
        field?.let { f -> watcher(f) { watcher.onEditableChanged(it) } }
    }

    fun addTextWatcher(field: EditText?, watcher: helpers.EditTextWatcher) {
        field?.let { f -> watcher(f) { watcher.onTextEdited(it) } }
    }

    fun setupDescription(field: EditText?, watcher: helpers.EditTextWatcher) = addTextWatcher(field, watcher)

    fun warningProvider(block: () -> Pair<String, Boolean>?): () -> Pair<String, Boolean>? = block

    /**
     * Publishing sets the workflow to published, switching off back to draft. Before publishing,
     * a warning from [warning] is shown; a warning marked true must be confirmed.
     */
    fun setupPublishSwitch(switch: CompoundButton?, warning: () -> Pair<String, Boolean>?) {
        switch?.setOnCheckedChangeListener { button, checked ->
            if (!button.isPressed) return@setOnCheckedChangeListener
            val message = if (checked) warning() else null
            if (message == null) {
                setPublished(checked)
            } else {
                AlertDialog.Builder(requireContext()).setMessage(message.first)
                    .setPositiveButton(android.R.string.ok) { _, _ -> setPublished(true) }
                    .apply {
                        if (message.second) setNegativeButton(android.R.string.cancel) { _, _ -> button.isChecked = false }
                    }
                    .setOnCancelListener { if (message.second) button.isChecked = false }
                    .show()
            }
        }
    }

    private fun setPublished(published: Boolean) = viewModel.update { current ->
        val meta = (current.meta?.newBuilder() ?: Meta.builder())
            .workflow(if (published) Meta.WorkflowState.PUBLISHED else Meta.WorkflowState.DRAFT).build()
        (this as OoiBaseBuilder<*, *>).meta(meta)
    }

    // Actions

    open fun onSaveRequested() = viewModel.save()

    open fun onDeleteRequested() = viewModel.delete()

    private fun confirmDelete() {
        val message = listOf(deleteAlertTextResId(), getDeleteMessageRes()).firstOrNull { it != 0 }
        if (message == null) {
            onDeleteRequested()
            return
        }
        AlertDialog.Builder(requireContext()).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onDeleteRequested() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Leaving with unsaved changes asks first (when the screen has a discard text). */
    open fun onCloseRequested() {
        val message = discardAlertTextResId()
        if (!viewModel.isEditing() || message == 0) {
            navigateUp()
            return
        }
        AlertDialog.Builder(requireContext()).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> navigateUp() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    open fun onSaved() {
        getSuccessMessageResId().takeIf { it != 0 }?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() }
        navigateUp()
    }

    open fun onDeleted() = navigateUp()

    open fun navigateUp() = navigator().pop()

    /** Back closes an open sub screen first, then the editor. */
    open fun onBackPressed(): Boolean {
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
        } else {
            onCloseRequested()
        }
        return true
    }

    override fun handleBackPressed(): Boolean = onBackPressed()

    /** Opens the map to pick the object's geometry. */
    open fun openGeometryPicker() {
        val item = viewModel.data().value ?: return
        viewModel.startGeometryEditing()
        showSubModule(GeometryPickerFragment.newInstance(GeometryPickerFragment.GeometryType.POINT, item.point, category = item.category))
    }

    /** Shows [fragment] over the form, in the layout's sub module container when it has one. */
    fun showSubModule(fragment: Fragment) {
        val container = view?.findViewById<View>(SUB_MODULE_CONTAINER)
        if (container == null && fragment is BaseModuleFragment) {
            navigator().push(fragment, null)
        } else if (container != null && !childFragmentManager.isStateSaved) {
            childFragmentManager.beginTransaction().replace(SUB_MODULE_CONTAINER, fragment, fragment.javaClass.name)
                .addToBackStack(fragment.javaClass.name).commit()
        }
    }

    /** A sub screen asked to close: it is removed and the form shown again. */
    override fun onRequestClose(fragment: BaseFragment) {
        if (childFragmentManager.backStackEntryCount > 0 && !childFragmentManager.isStateSaved) childFragmentManager.popBackStack()
        if (viewModel.editState().value == EditViewModel.EditState.EDIT_GEOMETRY) viewModel.finishGeometryEditing()
        content?.visibility = View.VISIBLE
    }

    companion object {
        const val ITEM_SAVE = 1
        private const val TAG_IMAGE_PICKER = "image_picker"
        private val SUB_MODULE_CONTAINER = com.zendelix.alpeadriatrail.R.id.fragment_container_sub_module
    }
}
