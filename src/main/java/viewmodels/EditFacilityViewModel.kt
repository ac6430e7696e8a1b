package viewmodels

import android.app.Application
import app.viewmodel.EditViewModel
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import java.util.UUID

/** Edits a facility (signpost, bench, ...) including its location and attached documents. */
class EditFacilityViewModel(application: Application) : EditViewModel<Facility, Facility.Builder>(application) {

    override fun repository(): Repository<Facility> = RepositoryManager.instance(getApplication()).facilities

    /**
     * Stores the picked location of a facility that exists already, so that a following refresh
     * shows it. A new facility keeps it until it is saved.
     */
    fun applyPoint() {
        val facility = data().value ?: return
        if (facility.id != null && facility.point != null) repository().updateBlocking(facility)
    }

    /** Makes a document of the file at [url] (not attached yet) and hands it to [onLoaded]. */
    fun loadDocument(url: String, onLoaded: (Document?) -> Unit) {
        onLoaded(
            Document.builder()
                .localId(UUID.randomUUID().toString())
                .type(OoiType.DOCUMENT)
                .url(url)
                .build()
        )
    }

    fun addDocument(document: Document) = update { documents(it.documents.orEmpty() + document) }

    fun removeDocument(document: Document) = update { documents(it.documents.orEmpty() - document) }
}
