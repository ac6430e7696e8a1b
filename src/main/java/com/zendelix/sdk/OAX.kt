/*
 * OAX adds the extended project module to the SDK client. ProjectX is an inner BaseApi bound to
 * this client and its configuration, and it builds every URL under <base>/<project>. Most list
 * requests go through answers(), which sends a GET and tags its cache entry with the class name
 * plus the joined path, so the entry survives changes to headers. portalPage writes each fetched
 * page to the app's files, which lets a later call work offline. The map3DModeUrl variants and
 * portalPageUrl only build a URL and make no HTTP call.
 */
package com.zendelix.sdk

import android.content.Context
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.ooi.ElevationProfileMode
import com.zendelix.sdk.objects.ooi.ElevationProfileModeConfig
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.BoundingBox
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

    /**
     * Delegates to community(), so both names return the same module.
     */
    fun communityX(): Community = community()

    /**
     * Each call creates a new ProjectX. ProjectX has no fields of its own and draws its state from
     * this OAX.
     */
    fun projectX(): ProjectModuleX = ProjectX()

    /**
     * Being inner, ProjectX passes its enclosing OAX to BaseApi as the client and reaches that
     * client's members, such as context.
     */
    inner class ProjectX : BaseApi(this@OAX, configuration), ProjectModuleX {

        // This is a getter, so each use builds new options. BaseApi multiplies maxStale by 1000
        // and compares the result with the entry's age in milliseconds, so 86400 keeps an entry
        // fresh for one day.
        override val defaultCachingOptions: CachingOptions
            get() = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(86400).build()

        /** <project>/portal/<page> */
        override fun portalPageUrl(page: ProjectModuleX.PortalPage): String? =
            getBaseUriBuilder().appendPath("portal").appendPath(page.mRawValue).build().toString()

        /** The page's HTML, fetched and kept in the app's files; the kept copy serves when the backend cannot. */
        override fun portalPage(page: ProjectModuleX.PortalPage): BaseRequest<InputStream> = BaseRequest.of {
            // Each page has one file under <filesDir>/portal/, named after the page's raw value.
            // Every successful fetch overwrites it.
            val file = File(File(context.filesDir, "portal"), "${page.mRawValue}.html")
            try {
                // execute throws HttpException, which is an IOException, for a non-2xx answer. A
                // server error therefore also falls back to the kept copy. The !! cannot fail
                // here, because portalPageUrl always returns the string it built.
                val html = execute(Request.Builder().url(portalPageUrl(page)!!).get().build())
                // Creates the portal directory on the first save. The write needs that directory
                // to exist.
                file.parentFile?.mkdirs()
                file.writeText(html)
            } catch (e: IOException) {
                // With no earlier copy, the error reaches the caller. With one, the older file is
                // served instead.
                if (!file.isFile) throw e
            }
            // A new stream is opened on each run, and whoever receives it has to close it.
            file.inputStream()
        }

        /** The answers of GET <project>/<path>, cached under the path. */
        private fun <T> answers(type: TypeReference<Response<T>>, vararg path: String): BaseRequest<List<T>> = createBaseRequest(
            createHttpGet(path.fold(getBaseUriBuilder()) { uri, segment -> uri.appendPath(segment) }),
            type,
            defaultCachingOptions.newBuilder().tag("${ProjectX::class.java.name}:${path.joinToString("/")}").build()
        )

        /** <project>/map/baseMaps */
        override fun baseMaps(): BaseRequest<List<BaseMap>> = answers(object : TypeReference<Response<BaseMap>>() {}, "map", "baseMaps")

        /** <project>/elevationProfile/modes */
        override fun elevationProfileModes(): BaseRequest<List<ElevationProfileMode>> =
            answers(object : TypeReference<Response<ElevationProfileMode>>() {}, "elevationProfile", "modes")

        /** <project>/elevationProfile/modeConfigs */
        override fun elevationProfileModeConfigs(): BaseRequest<List<ElevationProfileModeConfig>> =
            answers(object : TypeReference<Response<ElevationProfileModeConfig>>() {}, "elevationProfile", "modeConfigs")

        /** <project>/region */
        override fun region(): BaseRequest<BoundingBox> =
            RequestFactory.createSingleResultRequest(answers(object : TypeReference<Response<BoundingBox>>() {}, "region"))

        /** <project>/map/style?map=..&style=.. */
        override fun mapStyle(mapName: String, style: String): BaseRequest<ObjectNode> = RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createHttpGet(getBaseUriBuilder().appendPath("map").appendPath("style")
                    .appendQueryParameter("map", mapName).appendQueryParameter("style", style)),
                object : TypeReference<Response<ObjectNode>>() {},
                defaultCachingOptions.newBuilder().tag("${ProjectX::class.java.name}:style:$mapName:$style").build()
            )
        )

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
