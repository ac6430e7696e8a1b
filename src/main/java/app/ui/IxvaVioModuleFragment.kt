package app.ui

import app.map.MapStyleOption
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.map.MapBoxFragment

open class IxvaVioModuleFragment : BaseModuleFragment() {

    class MapResultListener<T>(private val mapStyle: MapStyleOption) : ResultListener<MapBoxFragment.MapController> {

        override fun onResult(t: MapBoxFragment.MapController) {
            t.setStyleOption(mapStyle)
        }
    }
}
