/*
 * Process-wide holder of the report queues. getInstance creates one manager lazily, and sync hands
 * a queue's sending to a single background thread, so sends run one at a time in the order they
 * were requested.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

import android.annotation.SuppressLint
import android.content.Context
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue
import java.util.concurrent.Executors

/** Holds the app's report queues and sends them in the background. */
class QueueManager private constructor(context: Context) {

    val contentReach = ContentReachReportQueue(OAX(context))

    private val executor = Executors.newSingleThreadExecutor()

    fun queue(type: Queue.Type): Queue = when (type) {
        Queue.Type.CONTENT_REACH_REPORT -> contentReach
    }

    fun sync(type: Queue.Type) {
        executor.execute { queue(type).sync() }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: QueueManager? = null

        /**
         * Double-checked locking on the volatile instance. It prefers the application context,
         * falling back to the given one when that is null.
         */
        fun getInstance(context: Context): QueueManager =
            instance ?: synchronized(this) { instance ?: QueueManager(context.applicationContext ?: context).also { instance = it } }
    }
}
