package com.zendelix.sdk.api.sync

import com.zendelix.sdk.OAX
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ooi.verbose.Basket

/** The lists of other users that the signed-in user starred, as the backend keeps them; a sync downloads them. */
class StarredBasketsRepository(oa: OAX, syncLogger: Logger) :
    Repository.Local<Basket>(oa, Type.STARRED_BASKETS, syncLogger, Basket::class.java) {

    override fun syncShouldStart(syncTrigger: SyncTrigger) = oa.communityX().user().activeSession != null

    override fun fetchAllIds() =
        RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, oa.communityX().synchronization().loadStarredBasketIds().syncResult())

    override fun fetchObjectsFromServer(ids: List<String>) = RepositoryHelper.handleFetchObjectsOoiListResult(this,
        oa.communityX().synchronization().loadOoisWithToken(ids) { contents, block -> contents.loadOois(block) }.syncResult())
}
