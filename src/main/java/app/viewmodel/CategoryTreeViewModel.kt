/*
 * Loads one category tree per OoiType and publishes the requested subtrees as one list through a
 * single cached MergedLiveData. loadCategories groups the requested ids by type, starts one
 * CategoryLoader per type and registers onCategoryTreeLoaded as that loader's source callback.
 * Each callback inserts its found subtrees into the shared categories list near their requested
 * position. It also bumps a shared counter, and the list is published once every type has
 * reported.
 */
package app.viewmodel

import android.app.Application
import androidx.core.util.Pair
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.extensions.findCategory
import kotlin.jvm.internal.Ref
import app.categories.CategoryLoader
import se.MergedLiveData

class CategoryTreeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Filled by the loader callbacks in request order and copied on publish.
     */
    private val categories: MutableList<CategoryTree> = mutableListOf()
    /**
     * Kept so retryPendingLoaders can reach loaders that have no value yet.
     */
    private val loaders = mutableListOf<CategoryLoader>()

    /**
     * Once set, every later loadCategories call returns this instance and ignores its new
     * definitions.
     */
    private var categoryResult: MergedLiveData<List<CategoryTree>>? = null

    override fun onCleared() {
        categoryResult?.cancel()
        super.onCleared()
    }

    /**
     * Reloads only the loaders whose value is still null; loaders that already delivered a tree
     * are left alone.
     */
    fun retryPendingLoaders() {
        for (loader in loaders) {
            if (loader.value == null) {
                loader.loadValue()
            }
        }
    }

    fun loadCategories(categoryDefinitions: List<Pair<OoiType, String?>>): LiveData<List<CategoryTree>> {
        categoryResult?.let {
            return it
        }

        categories.clear()
        loaders.clear()

        // Grouped by type in first-seen order, so [(A,"x"),(B,"y"),(A,"z")] becomes {A:["x","z"],
        // B:["y"]}.
        val categoryPairs = mutableMapOf<OoiType, MutableList<String?>>()
        for (pair in categoryDefinitions) {
            categoryPairs.getOrPut(pair.first) { mutableListOf() }.add(pair.second)
        }

        val result = MergedLiveData<List<CategoryTree>>(getApplication())
        // Counter shared by all loader callbacks and counted against the number of types.
        val loadCount = Ref.IntRef()

        for (entry in categoryPairs) {
            val ooiType = entry.key
            if (ooiType == null) {
                continue
            }

            val categoryLoader = CategoryLoader(
                getApplication(),
                CategoryLoader.TreeType.fromOoiType(ooiType)
            )
            loaders.add(categoryLoader)

            result.observeSource(categoryLoader) { categoryTree: CategoryTree? ->
                onCategoryTreeLoaded(
                    result,
                    entry,
                    categoryDefinitions,
                    this,
                    loadCount,
                    categoryPairs,
                    categoryTree
                )
            }
        }

        categoryResult = result
        result.start()

        return result
    }

    companion object {

        private fun onCategoryTreeLoaded(
            result: MergedLiveData<List<CategoryTree>>,
            entry: Map.Entry<OoiType, MutableList<String?>>,
            categoryDefinitions: List<Pair<OoiType, String?>>,
            viewModel: CategoryTreeViewModel,
            loadCount: Ref.IntRef,
            categoryPairs: Map<OoiType, MutableList<String?>>,
            categoryTree: CategoryTree?
        ) {
            // A failed tree clears the merged result without counting toward completion.
            if (categoryTree == null) {
                result.setValue(null)
                return
            }

            for (categoryId in entry.value) {
                if (categoryId == null) {
                    continue
                }
                val tree = categoryTree.findCategory(categoryId)

                if (tree != null) {
                    // TODO: Make this nicer
                    var index = -1
                    // Finds the requested position of this id among all definitions.
                    for ((i, pair) in categoryDefinitions.withIndex()) {
                        if (pair.first == entry.key && categoryId == pair.second) {
                            index = i
                            break
                        }
                    }
                    // The index is clamped so insertion works before earlier entries exist: with B
                    // first, "y" (index 1) goes to 0, then "x" to 0 and "z" to 2, giving [x,y,z].
                    val categories = viewModel.categories
                    categories.add(
                        Math.max(
                            0,
                            Math.min(categories.size, index)
                        ), tree
                    )
                }
            }

            // Publishes a copy once the count reaches the number of types.
            if (++loadCount.element == categoryPairs.size) {
                viewModel.categoryResult?.setValue(viewModel.categories.toList())
            }
        }
    }
}
