/*
 * Turns TextWatcher into one callback: the before and on change hooks do nothing, and each
 * afterTextChanged passes the edited text to onEditableChanged.
 */
package app.common

import android.text.Editable
import android.text.TextWatcher

/** A [TextWatcher] that only reports the edited text. */
abstract class EditTextWatcher : TextWatcher {
    abstract fun onEditableChanged(editable: Editable)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) = onEditableChanged(s)
}
