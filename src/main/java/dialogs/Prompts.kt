package dialogs

import account.UserHelper
import androidx.fragment.app.Fragment
import app.dialog.DialogUtils

/** Asks the user to confirm; [callback] gets true for OK and false for cancel. */
fun confirm(fragment: Fragment, callback: (Boolean) -> Unit) =
    DialogUtils.askConfirmation(fragment) { callback(it) }

/** Tells [callback] whether a user is signed in, once the stored user is known. */
fun requireLogin(fragment: Fragment, callback: (Boolean) -> Unit) = UserHelper.isLoggedIn(fragment, callback)
