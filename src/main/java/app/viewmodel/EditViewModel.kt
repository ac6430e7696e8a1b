package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.Repository
import livedata.RepositoryLiveData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * The object an edit screen works on: loaded from (or created in) its [repository], changed with
 * [update], and saved or deleted through the repository, which syncs it later.
 */
abstract class EditViewModel<T : OoiDetailed, B : OoiDetailedBuilder<B, T>>(application: Application) : AndroidViewModel(application) {
    enum class EditState { LOADING, EDITING, EDIT_GEOMETRY, SAVING, SAVED, DELETED, ERROR }

    private var request: BaseRequest<T?>? = null
    private val editData: RepositoryLiveData<T> by lazy { RepositoryLiveData(request) }
    private val editState = MutableLiveData(EditState.LOADING)
    private var original: T? = null
    private var isNew = false
    private var loadRequested = false

    /** The repository that stores the edited objects. */
    protected abstract fun repository(): Repository<T>

    /** The edited object; a [RepositoryLiveData] that loads it when first observed. */
    val data: LiveData<T> get() = editData

    fun data(): LiveData<T> = editData

    fun editData(): LiveData<T> = editData

    fun editState(): LiveData<EditState> = editState

    /**
     * Prepares the object with [id] to be loaded when the data is first observed, or creates a new
     * one from [args] when [id] is null. Only the first call counts; it must come before [data] is used.
     */
    fun load(id: String?, args: Bundle?) {
        if (loadRequested) return
        loadRequested = true
        if (id == null) {
            isNew = true
            show(repository().newItem(args))
        } else {
            request = BaseRequest.of {
                repository().load(id).sync().also { item ->
                    original = item
                    editState.postValue(if (item != null) EditState.EDITING else EditState.ERROR)
                }
            }
        }
    }

    private fun show(item: T) {
        original = item
        editData.value = item
        editState.value = EditState.EDITING
    }

    /** Loads the saved object again, dropping unsaved changes. */
    fun refresh() {
        val id = original?.id ?: return
        if (isNew) return
        repository().load(id).async { item -> if (item != null) show(item) }
    }

    /** Applies [change] to a builder of the current object and publishes the result. */
    @Suppress("UNCHECKED_CAST")
    fun update(change: B.(T) -> Unit) {
        val current = editData.value ?: return
        val builder = current.newBuilder() as B
        builder.change(current)
        editData.value = builder.build()
    }

    /** Goes back to the object as it was loaded. */
    fun resetData() {
        editData.value = original
    }

    fun startGeometryEditing() {
        editState.value = EditState.EDIT_GEOMETRY
    }

    fun finishGeometryEditing() {
        editState.value = EditState.EDITING
    }

    /** True while the object has changes that are not saved. */
    fun isEditing(): Boolean = editData.value != null && editData.value != original

    /** True once the object was saved or deleted. */
    fun isFinished(): Boolean = editState.value == EditState.SAVED || editState.value == EditState.DELETED

    fun save() {
        val item = editData.value ?: return
        editState.value = EditState.SAVING
        (if (isNew) repository().create(item) else repository().update(item)).async { saved ->
            if (saved != null) {
                original = saved
                isNew = false
                editData.value = saved
                editState.value = EditState.SAVED
            } else {
                editState.value = EditState.ERROR
            }
        }
    }

    fun delete() {
        val item = original ?: return
        if (isNew) {
            editState.value = EditState.DELETED
            return
        }
        repository().delete(item).async { deleted -> editState.value = if (deleted != null) EditState.DELETED else EditState.ERROR }
    }
}
