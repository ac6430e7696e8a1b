package se

import android.app.Application
import app.categories.CategoryLoader
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlinx.coroutines.CoroutineScope

/** The category tree of one content type, e.g. the activities of recorded tracks. */
class CategoryTreeLoader(application: Application, scope: CoroutineScope, private val type: CategoryLoader.Type) :
    ResourceLoader<CategoryTree>(application, scope) {

    override fun loadData() {
        api().categories().loadTree(ooiType(type)).async { publish(it) }
    }

    private fun ooiType(type: CategoryLoader.Type): OoiType =
        OoiType.valueOf(type.name.removeSuffix("_TREE"))
}
