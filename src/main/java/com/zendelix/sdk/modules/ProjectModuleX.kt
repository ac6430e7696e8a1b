package com.zendelix.sdk.modules

import android.location.Location
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.ElevationProfileMode
import com.zendelix.sdk.objects.ooi.ElevationProfileModeConfig
import com.zendelix.sdk.objects.project.map.BaseMap
import java.io.InputStream

/** Project pages, base maps and map views. */
interface ProjectModuleX {

    enum class PortalPage(val mRawValue: String) {
        IMPRINT("imprint"), PRIVACY("privacy"), TERMS("terms"), PRO("pro"), PRO_BENEFITS("pro-benefits")
    }

    fun portalPageUrl(page: PortalPage): String?

    /** The page's HTML. */
    fun portalPage(page: PortalPage): BaseRequest<InputStream>

    /** URL of the 3D view of content [id] on map [mapName] in map style [style]. */
    fun map3DModeUrl(id: String, mapName: String, style: String?): BaseRequest<String>

    /** URL of the 3D view at [zoom] around [center]. */
    fun map3DModeUrl(zoom: Double, center: Location, mapName: String, style: String?): BaseRequest<String>

    /** The project's base maps with their styles and overlays. */
    fun baseMaps(): BaseRequest<List<BaseMap>>

    /** The map style JSON of base map [mapName] in style [style]. */
    fun mapStyle(mapName: String, style: String): BaseRequest<ObjectNode>

    /** The elevation profile modes the project offers (altitude, gradient, ...). */
    fun elevationProfileModes(): BaseRequest<List<ElevationProfileMode>>

    /** How the elevation profile modes show their values (intervals with colours, units). */
    fun elevationProfileModeConfigs(): BaseRequest<List<ElevationProfileModeConfig>>

    /** The project's region. */
    fun region(): BaseRequest<BoundingBox>
}
