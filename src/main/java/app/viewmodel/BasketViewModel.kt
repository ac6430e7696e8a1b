/*
 * Edit view model for baskets: loading, editing, saving and deleting all come from EditViewModel,
 * which only needs the repository given here.
 */
package app.viewmodel

import android.app.Application
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Basket

/** Edits a list (basket) of the user. */
class BasketViewModel(application: Application) : EditViewModel<Basket, Basket.Builder>(application) {
    override fun repository(): Repository<Basket> = RepositoryManager.instance(getApplication()).baskets
}
