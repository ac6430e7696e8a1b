package app.common

import android.widget.EditText

/** Puts model text into edit fields without disturbing the user's typing. */
object TextBinder {
    /** Sets [text] only when it differs from the field's content, keeping the cursor at the end. */
    @JvmStatic
    fun setText(field: EditText?, text: String?) {
        if (field == null || field.text?.toString() == (text ?: "")) return
        field.setText(text)
        field.setSelection(field.text?.length ?: 0)
    }

    @JvmStatic
    fun bindText(field: EditText?, text: String?) = setText(field, text)

    @JvmStatic
    fun bind(field: EditText?, text: String?) = setText(field, text)
}
