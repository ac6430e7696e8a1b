package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.modules.ProjectModuleX
import android.location.Location
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.InputStream

/** The SDK client with the extended modules. */
open class OAX(context: Context) : OA(context) {

    fun communityX(): Community = community()

    fun projectX(): ProjectModuleX = ProjectX()

    inner class ProjectX : BaseApi(this@OAX, configuration), ProjectModuleX {

        override val defaultCachingOptions: CachingOptions
            get() = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(86400).build()

        /** <project>/portal/<page> */
        override fun portalPageUrl(page: ProjectModuleX.PortalPage): String? =
            getBaseUriBuilder().appendPath("portal").appendPath(page.mRawValue).build().toString()

        /** The page's HTML, fetched and kept in the app's files; the kept copy serves when the backend cannot. */
        override fun portalPage(page: ProjectModuleX.PortalPage): BaseRequest<InputStream> = BaseRequest.of {
            val file = File(File(context.filesDir, "portal"), "${page.mRawValue}.html")
            try {
                val html = execute(Request.Builder().url(portalPageUrl(page)!!).get().build())
                file.parentFile?.mkdirs()
                file.writeText(html)
            } catch (e: IOException) {
                if (!file.isFile) throw e
            }
            file.inputStream()
        }

        /** <project>/map3d?id=..&map=..&style=.. */
        override fun map3DModeUrl(id: String, mapName: String, style: String?): BaseRequest<String> =
            RequestFactory.createResultRequest(
                getBaseUriBuilder().appendPath("map3d").appendQueryParameter("id", id)
                    .appendQueryParameter("map", mapName).appendQueryParameter("style", style).build().toString()
            )

        /** <project>/map3d?zoom=..&lat=..&lon=..&map=..&style=.. */
        override fun map3DModeUrl(zoom: Double, center: Location, mapName: String, style: String?): BaseRequest<String> =
            RequestFactory.createResultRequest(
                getBaseUriBuilder().appendPath("map3d").appendQueryParameter("zoom", zoom.toString())
                    .appendQueryParameter("lat", center.latitude.toString()).appendQueryParameter("lon", center.longitude.toString())
                    .appendQueryParameter("map", mapName).appendQueryParameter("style", style).build().toString()
            )
    }
}
