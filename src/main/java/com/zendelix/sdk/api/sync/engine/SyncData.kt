package com.zendelix.sdk.api.sync.engine

import android.content.Context
import com.fasterxml.jackson.databind.node.ObjectNode

/** Outcome of one server step of a sync: the data, or the error that stopped it. */
class SyncData<T>(val data: T?, val error: SyncError?)

/**
 * An object as the server returned it. [needsUpdate] keeps the local entry pending, for example
 * when some of its images could not be uploaded yet.
 */
class ResultObject @JvmOverloads constructor(
    val backendId: String,
    val json: ObjectNode,
    val snippetJson: ObjectNode? = null,
    val needsUpdate: Boolean = false,
)

class DeleteResultObject(val backendId: String)

/** An error of a sync run; [userErrorMessage] is what the user is shown, or null for none. */
open class SyncError(val message: String?, val cause: Throwable? = null) {
    open fun userErrorMessage(context: Context): String? = message
}

/**
 * Skips one object and lets the sync go on. The object stays pending and is tried again by the
 * next sync; with [reportError] the skip is also reported in the sync status.
 */
class ContinueWithObjectError(val reportError: Boolean) : SyncError(null)

class NetworkError(cause: Throwable?) : SyncError(cause?.message, cause)

class InvalidTokenError(cause: Throwable?) : SyncError(cause?.message, cause)
