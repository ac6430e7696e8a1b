package app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Image

/** The images the user picked: a new photo or file by its URI, or existing images by their ids. */
class ImagePickerViewModel(application: Application) : AndroidViewModel(application) {
    /** Null until something was picked. */
    val images: LiveData<List<Image>?> = MutableLiveData()

    /** A new image from the device: a local item of the user's image repository with its file's URI, uploaded with its parent. */
    fun addImageUri(uri: Uri) {
        val repository = RepositoryManager.instance(getApplication()).images
        // Handed on once stored, so that a parent saved with it finds it in the repository and uploads it first.
        repository.create(repository.newItem(bundleOf("image_uri" to uri.toString()))).async { image ->
            (images as MutableLiveData).value = listOfNotNull(image)
        }
    }

    /** Existing images of the user's image repository. */
    fun selectIds(ids: List<String>) {
        val repository = RepositoryManager.instance(getApplication()).images
        BaseRequest.of { ids.mapNotNull { repository.load(it).sync() } }.async { loaded ->
            (images as MutableLiveData).value = loaded ?: emptyList()
        }
    }
}
