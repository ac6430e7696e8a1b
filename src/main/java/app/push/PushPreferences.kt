/*
 * Wraps a private SharedPreferences file, and its single operation removes the stored Firebase
 * token key.
 */
package app.push

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores push notifications preference data, such as tokens.
 */
internal class PushPreferences(private val context: Context) {

    companion object {
        private const val FIREBASE_TOKEN = "push_notification_firebase_token"
        private const val PREFERENCES = "push_notification_preferences"
    }

    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun clearFirebaseToken() {
        // apply makes the removal visible in memory at once and writes it to disk asynchronously.
        preferences.edit().remove(FIREBASE_TOKEN).apply()
    }

}
