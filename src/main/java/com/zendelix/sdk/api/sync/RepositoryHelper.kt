/*
 * Converts the Result of each backend call into the SyncData pair that SyncEngine reads: data with
 * a null error on success, or null data with a SyncError on failure. Every failure goes through
 * error, which logs the step with the repository's type identifier and picks the error class.
 * Uploaded and downloaded objects become ResultObject through the repository's dbJson, so the
 * stored json and the snippet json come from the same item.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.NoActiveSessionException
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.InvalidTokenError
import com.zendelix.sdk.api.sync.engine.NetworkError
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import java.io.IOException

/** Turns the results of server requests into the sync engine's results. */
object RepositoryHelper {

    /**
     * The answer is read as an IdListResponse, and each of its ids becomes one ResultIdObject.
     */
    fun handleFetchAllIdsIdListAnswerResult(repository: Repository<*>, result: Result<IdListAnswer>): SyncData<List<ResultIdObject>> =
        result.fold(
            { answer -> SyncData((answer as IdListResponse).ids.map { ResultIdObject(it) }, null) },
            { SyncData(null, error(repository, "fetchAllIds", it)) },
        )

    /**
     * Downloaded objects always carry needsUpdate false, so SyncEngine stores them without
     * scheduling another upload.
     */
    fun <T : Any> handleFetchObjectsOoiListResult(repository: Repository<*>, result: Result<List<T>>): SyncData<List<ResultObject>> =
        result.fold(
            { list -> SyncData(list.map { resultObject(repository, it, false) }, null) },
            { SyncData(null, error(repository, "fetchObjectsFromServer", it)) },
        )

    /** Null when the signed-in user may upload [ooi]: it has no author yet or it is the user. */
    fun checkObjectBelongsToUser(repository: Repository<*>, ooi: OoiSnippet): SyncData<ResultObject>? {
        // With no author on the snippet the object counts as the user's own, and the upload goes
        // ahead.
        val authorId = ooi.meta?.author?.id ?: return null
        // With no active session the right side is null, so any object that has an author fails
        // this check.
        if (authorId == repository.oa.communityX().user().activeSession?.userId) return null
        repository.syncLogger.e(RepositoryHelper::class.java.simpleName, "${repository.type.identifier}: ${ooi.id} belongs to another user")
        // reportError false makes SyncEngine skip this object and carry on with the sync, without
        // reporting the error at the end.
        return SyncData(null, ContinueWithObjectError(false))
    }

    /**
     * While images are still pending, needsUpdate keeps the entry UPDATED in SyncEngine, so the
     * next sync uploads it again.
     */
    fun <T : Any> handleCreateObjectResult(repository: Repository<*>, imageHelper: ImageUploadHelper, result: Result<T>): SyncData<ResultObject> =
        result.fold(
            { SyncData(resultObject(repository, it, imageHelper.hasPendingImages), null) },
            { SyncData(null, error(repository, "createObjectOnServer", it)) },
        )

    fun <T : Any> handleUpdateObjectResult(repository: Repository<*>, id: String, imageHelper: ImageUploadHelper, result: Result<T>): SyncData<ResultObject> =
        result.fold(
            { SyncData(resultObject(repository, it, imageHelper.hasPendingImages), null) },
            { SyncData(null, error(repository, "updateObjectOnServer(id=$id)", it)) },
        )

    /**
     * Any non-null data tells SyncEngine that the delete succeeded and that it may drop the entry.
     */
    fun handleDeleteObjectResult(repository: Repository<*>, id: String, result: Result<Unit>): SyncData<DeleteResultObject> =
        result.fold(
            { SyncData(DeleteResultObject(id), null) },
            { SyncData(null, error(repository, "deleteObjectOnServer(id=$id)", it)) },
        )

    private fun resultObject(repository: Repository<*>, item: Any, needsUpdate: Boolean): ResultObject {
        val json = repository.dbJson.asJson(item)
        // The backend id is the text of the serialised item's "id" field.
        return ResultObject(json.path("id").asText(), json, repository.dbJson.asSnippetJson(item), needsUpdate)
    }

    private fun error(repository: Repository<*>, step: String, e: Throwable): SyncError {
        repository.syncLogger.e(RepositoryHelper::class.java.simpleName, "${repository.type.identifier}: $step failed: $e")
        // A missing session maps to InvalidTokenError and an IOException maps to NetworkError. Any
        // other throwable becomes a plain SyncError that carries its message.
        return when (e) {
            is NoActiveSessionException -> InvalidTokenError(e)
            is IOException -> NetworkError(e)
            else -> SyncError(e.message, e)
        }
    }
}
