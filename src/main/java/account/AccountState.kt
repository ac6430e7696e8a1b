package account

import android.app.Application
import android.content.Context
import app.settings.AppSettings

/** Whether a community user is signed in on this device. */
object AccountState {
    @JvmStatic
    fun isSignedOut(context: Context): Boolean =
        AppSettings.getInstance(context.applicationContext as Application).value == null
}
