/*
 * Edits the user profile through one name field, and each change reaches the edit view model as a
 * title update. The view model reads and writes through the repository manager's user profile
 * repository. The arguments hold the module title and the user's id. Deletion is switched off for
 * this screen.
 */
package app.ui

import android.app.Application
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.EditViewModel
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User

/** Edits the signed-in user's profile (the display name), saved to the local profile and synced. */
class EditProfileFragment : EditModuleFragment<User, User.Builder>() {

    class ProfileViewModel(application: Application) : EditViewModel<User, User.Builder>(application) {
        override fun repository(): Repository<User> = RepositoryManager.instance(getApplication()).userProfile
    }

    private var nameEdit: EditText? = null

    override fun createViewModel(): EditViewModel<User, User.Builder> = ViewModelProvider(this)[ProfileViewModel::class.java]

    /**
     * Returning false keeps the profile from being offered for deletion.
     */
    override fun canDelete(): Boolean = false

    override fun createFormView(inflater: LayoutInflater): View {
        val edit = EditText(inflater.context)
        nameEdit = edit
        addTextWatcher(edit, object : helpers.EditTextWatcher {
            // Each edit writes the field's full text as the user's title.
            override fun onTextEdited(editable: Editable) = editViewModel().update { title(editable.toString()) }
        })
        return LinearLayout(inflater.context).apply { addView(edit) }
    }

    override fun onDataLoaded(data: User?) {
        // Unlike the track and point screens, null data is not skipped: it is passed on to the
        // binder as a null title.
        app.common.TextBinder.setText(nameEdit, data?.title)
    }

    override fun onDestroyView() {
        // Dropped with the view so the destroyed EditText is not kept.
        nameEdit = null
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String, user: User): EditProfileFragment = EditProfileFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", title)
                // Only the user's id goes into the arguments, not the user object itself.
                putString("ooi_id", user.id)
            }
        }
    }
}
