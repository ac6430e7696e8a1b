package app.categories

import android.app.Application
import androidx.lifecycle.LiveData
import app.tracking.IxvaVio
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** Loads the category tree of one content type; the value stays null until it arrived. */
class CategoryLoader(private val application: Application, private val type: Type) : LiveData<CategoryTree?>() {

    /** The trees, named after the content type they belong to. */
    enum class Type(val ooiType: OoiType) {
        TOUR_TREE(OoiType.TOUR), TRACK_TREE(OoiType.TRACK), CONDITION_TREE(OoiType.CONDITION), POI_TREE(OoiType.POI);
    }

    /** The same trees under their other name. */
    object TreeType {
        @JvmField val TOUR_TREE = Type.TOUR_TREE
        @JvmField val TRACK_TREE = Type.TRACK_TREE
        @JvmField val CONDITION_TREE = Type.CONDITION_TREE
        @JvmField val POI_TREE = Type.POI_TREE

        /** The tree of [ooiType]; types without their own tree use the tour tree. */
        @JvmStatic
        fun fromOoiType(ooiType: OoiType): Type = Type.values().firstOrNull { it.ooiType == ooiType } ?: TOUR_TREE
    }

    private var loading = false

    override fun onActive() {
        if (value == null) loadValue()
    }

    /** Requests the tree again; a request already running is not repeated. */
    fun loadValue() {
        if (loading) return
        loading = true
        OAX(application).categories().loadTree(type.ooiType).async { tree ->
            loading = false
            if (tree != null && type == Type.TRACK_TREE) IxvaVio.onTrackTreeLoaded(tree)
            value = tree
        }
    }
}
