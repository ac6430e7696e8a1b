package user

import android.app.Application
import androidx.lifecycle.LiveData
import app.settings.AppSettings
import com.zendelix.sdk.objects.ooi.verbose.User

/** The signed-in user (null when signed out), as held by the app settings. */
class UserLiveData private constructor() {
    companion object {
        fun getInstance(application: Application): LiveData<User> = AppSettings.getInstance(application)
    }
}
