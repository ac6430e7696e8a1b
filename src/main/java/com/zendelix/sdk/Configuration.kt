package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.logging.FileLogger
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.logging.StackedLogger
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Properties

/**
 * What the SDK talks to and logs with. The backend's base URL is a setting, never built in: the
 * system property "zendelix.api.url" or, without it, the key of that name in the class path
 * resource "zendelix.properties". "zendelix.api.server" picks production (default), approval or
 * development; approval and development have their own "zendelix.api.url.approval" /
 * "zendelix.api.url.development" and fall back to the production URL. "zendelix.project.id" names
 * the project.
 */
class Configuration(val apiServer: ApiServer, val projectId: String, val logger: Logger) {

    class ApiServer(val baseUrl: HttpUrl, private val kind: Kind) {

        enum class Kind { PRODUCTION, APPROVAL, DEVELOPMENT, OTHER }

        /** host, or host:port when the port is not the scheme's default. */
        val value: String
            get() = if (baseUrl.port == HttpUrl.defaultPort(baseUrl.scheme)) baseUrl.host else "${baseUrl.host}:${baseUrl.port}"

        val isProduction: Boolean get() = kind == Kind.PRODUCTION
        val isApproval: Boolean get() = kind == Kind.APPROVAL
        val isDevelopment: Boolean get() = kind == Kind.DEVELOPMENT

        companion object {
            @JvmStatic
            fun production(): ApiServer = ApiServer(requireSetting(API_URL).toHttpUrl(), Kind.PRODUCTION)

            @JvmStatic
            fun approval(): ApiServer = ApiServer((setting("$API_URL.approval") ?: requireSetting(API_URL)).toHttpUrl(), Kind.APPROVAL)

            @JvmStatic
            fun development(): ApiServer = ApiServer((setting("$API_URL.development") ?: requireSetting(API_URL)).toHttpUrl(), Kind.DEVELOPMENT)

            /** The server at [hostname] (host or host:port), reached like the configured one; null for no usable hostname. */
            @JvmStatic
            fun other(hostname: String): ApiServer? =
                production().baseUrl.let { "${it.scheme}://$hostname${it.encodedPath}".toHttpUrlOrNull() }?.let { ApiServer(it, Kind.OTHER) }
        }
    }

    companion object {
        const val API_URL = "zendelix.api.url"

        private val RESOURCE: Properties by lazy {
            Properties().apply {
                Configuration::class.java.classLoader?.getResourceAsStream("zendelix.properties")?.use { load(it) }
            }
        }

        /** The setting [name]: system property first, then the zendelix.properties resource. */
        @JvmStatic
        fun setting(name: String): String? = System.getProperty(name) ?: RESOURCE.getProperty(name)

        private fun requireSetting(name: String): String = setting(name)
            ?: throw IllegalStateException("Backend base URL not set: pass -D$name=<url> or put $name in zendelix.properties")

        /** The configuration the settings describe, logging to Logcat and to the support log file. */
        @JvmStatic
        fun fromSettings(context: Context): Configuration {
            val server = when (setting("zendelix.api.server")) {
                "approval" -> ApiServer.approval()
                "development" -> ApiServer.development()
                else -> ApiServer.production()
            }
            return Configuration(
                server,
                setting("zendelix.project.id") ?: "alpeadriatrail",
                StackedLogger(listOf(Logger.LOGCAT, FileLogger(context, "support.txt"))),
            )
        }
    }
}
