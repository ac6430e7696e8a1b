package helpers

import android.text.Editable

/**
 * Told about every edit of a text field. (The edit screens of facilities and lists use this
 * interface; app.common.EditTextWatcher is the TextWatcher base class of the condition screen.)
 */
interface EditTextWatcher {
    fun onTextEdited(editable: Editable)
}
