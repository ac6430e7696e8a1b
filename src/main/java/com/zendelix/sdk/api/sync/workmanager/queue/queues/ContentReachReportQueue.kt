/*
 * Collects reach reports as a JSON array string in SharedPreferences and posts the whole array in
 * one request. track reads the stored array, appends a report and writes it back. sync posts the
 * array and removes the key only after the request returns. Both methods are synchronized on the
 * queue, so no report can be added between sync's read and its removal.
 */
package com.zendelix.sdk.api.sync.workmanager.queue.queues

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.sync.workmanager.queue.Queue
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.TimestampUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Counts how content and the app are reached (app starts, campaign clicks). Reports are kept in
 * SharedPreferences and posted to <project>/contentreach by [sync].
 */
class ContentReachReportQueue(private val oa: OAX) : Queue(Type.CONTENT_REACH_REPORT) {

    enum class InternalAspect(val value: String) {
        APP_INSTALLED("app_installed"),
        APP_UPDATED("app_updated"),
        APP_STARTED("app_started"),
        ADS_CAMPAIGN_CLICK("ads_campaign_click"),
    }

    private val preferences = oa.context.getSharedPreferences("content_reach_reports", Context.MODE_PRIVATE)
    private val mapper get() = ObjectMappers.getSharedMapper()

    @JvmOverloads
    @Synchronized
    fun track(aspect: InternalAspect, type: OoiType? = null, id: String? = null) {
        // id is stored even when null, as JSON null. type is added only when given, serialized by
        // the shared mapper.
        val report = mapper.createObjectNode().put("aspect", aspect.value).put("id", id).put("timestamp", TimestampUtils.iso8601Timestamp())
        type?.let { report.set<JsonNode>("type", mapper.valueToTree<JsonNode>(it)) }
        // apply() writes to disk asynchronously, but later reads in this process see the new array
        // at once.
        preferences.edit().putString(KEY, reports().add(report).toString()).apply()
    }

    /** Posts the queued reports with the signed-in user's token; without a user they wait. */
    @Synchronized
    override fun sync(): Boolean {
        val reports = reports()
        // An empty queue counts as sent.
        if (reports.isEmpty) return true
        // Without an active session nothing is posted and the method returns false, so the reports
        // stay for a later sync.
        val token = oa.communityX().user().activeSession?.token ?: return false
        val url = oa.configuration.apiServer.baseUrl.newBuilder()
            .addPathSegment(oa.configuration.projectId).addPathSegment("contentreach").build()
        val request = Request.Builder().url(url).headers(RequestFactory.createHeaders(token))
            .post(reports.toString().toRequestBody("application/json".toMediaType())).build()
        // Any exception from the request leaves the stored reports in place and returns false.
        return try {
            BaseApi.execute(request)
            preferences.edit().remove(KEY).apply()
            true
        } catch (e: Exception) {
            oa.configuration.logger.e(ContentReachReportQueue::class.java.simpleName, "sending reports failed", e)
            false
        }
    }

    /**
     * A missing key yields a new empty array.
     */
    private fun reports(): ArrayNode =
        preferences.getString(KEY, null)?.let { mapper.readTree(it) as ArrayNode } ?: mapper.createArrayNode()

    private companion object {
        const val KEY = "reports"
    }
}
