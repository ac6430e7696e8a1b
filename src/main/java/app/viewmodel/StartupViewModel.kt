package app.viewmodel

import androidx.lifecycle.ViewModel
import settings.AppVersionState

/** Keeps what the app found out at start (installed, updated or unchanged) across configuration changes. */
class StartupViewModel : ViewModel() {
    var appVersionState: AppVersionState? = null
}
