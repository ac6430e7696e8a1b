package app.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.categories.CategoryLoader
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Edits a condition report. Conditions are kept in the user's conditions repository; the
 * activity and condition type trees and the object the condition is about are loaded on request.
 */
class ConditionViewModel(application: Application) : EditViewModel<Condition, Condition.Builder>(application) {
    private val repository: Repository<Condition> by lazy { RepositoryManager.instance(application).conditions }
    private val activityTree by lazy { CategoryLoader(application, CategoryLoader.Type.TOUR_TREE) }
    private val conditionTypeTree by lazy { CategoryLoader(application, CategoryLoader.Type.CONDITION_TREE) }
    private var parent: MutableLiveData<OoiDetailed?>? = null

    override fun repository(): Repository<Condition> = repository

    fun activityTree(): LiveData<CategoryTree?> = activityTree

    fun conditionTypeTree(): LiveData<CategoryTree?> = conditionTypeTree

    /** The object with [id] the condition is about, from the user's repositories (null when none has it). */
    fun parentOoi(id: String): LiveData<OoiDetailed?> = parent ?: MutableLiveData<OoiDetailed?>().also { data ->
        parent = data
        val manager = RepositoryManager.instance(getApplication())
        BaseRequest.of { manager.repositories().firstNotNullOfOrNull { it.load(id).sync() as? OoiDetailed } }
            .async { data.value = it }
    }

    /** Forgets the loaded parent, so the next request loads it again. */
    fun clearState() {
        parent = null
    }
}
