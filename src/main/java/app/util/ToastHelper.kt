package app.util

import android.app.Activity
import android.content.Context
import android.widget.Toast

/**
 * Toasts that must survive the screen that triggered them: a download finished while its dialog
 * closes is remembered and shown again at the next app start if the activity was already gone.
 */
object ToastHelper {
    private const val PREFS = "toast_helper"
    private const val KEY_PENDING_DOWNLOAD = "pending_download_success"
    private var appContext: Context? = null

    @JvmStatic
    fun onDownloadSuccess(activity: Activity?) {
        // Shown right away by the caller while its activity lives; otherwise remembered.
        if (activity == null || activity.isFinishing) {
            appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putBoolean(KEY_PENDING_DOWNLOAD, true)?.apply()
        }
    }

    @JvmStatic
    fun onAppStart(activity: Activity) {
        appContext = activity.applicationContext
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_PENDING_DOWNLOAD, false)) {
            prefs.edit().remove(KEY_PENDING_DOWNLOAD).apply()
            Toast.makeText(activity, android.R.string.ok, Toast.LENGTH_SHORT).show()
        }
    }
}
