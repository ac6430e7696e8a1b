package app.ui

import android.content.Context

/** A user's profile opened as a module, e.g. from a buddy beacon on the map. */
class UserProfileModuleFragment private constructor() {
    companion object {
        @JvmStatic
        fun newInstance(context: Context, userId: String): UserProfileFragment = UserProfileFragment.newInstanceById(context, userId)
    }
}
