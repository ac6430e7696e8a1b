package com.zendelix.sdk.api.sync.workmanager.queue

/** Reports kept on the device until [sync] hands them to the backend. */
abstract class Queue(val type: Type) {

    enum class Type { CONTENT_REACH_REPORT }

    /** Sends the queued reports; those not sent stay queued. Returns whether all were sent. */
    abstract fun sync(): Boolean
}
