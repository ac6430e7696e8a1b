package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.settings.AppSettings
import com.zendelix.sdk.objects.ooi.verbose.User

/** The signed-in user for a screen; null while signed out. */
class UserViewModel(application: Application) : AndroidViewModel(application) {
    fun getUser(): LiveData<User> = AppSettings.getInstance(getApplication())
}
