/*
 * Lays out an up button, a single-line query field, a hidden progress spinner and a voice button
 * in a row, and turns their events into calls on one optional Listener. Most events are reported
 * twice, under two method names, so a listener can override either one. Text edits are reported on
 * every change. A search submission comes from the keyboard's search or Enter key or from setQuery
 * with submit set, and runs through submit(), which turns a blank query into a refresh request.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar

/**
 * A toolbar with an up arrow, a query field, a progress spinner and a voice input button. Events
 * go to the [Listener] (each event under both of the names the screens use).
 */
class SearchToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Every method has a no-op default (false for onMenuItemClick), so an implementation overrides
     * only what it handles.
     */
    interface Listener {
        fun onQueryTextChanged(query: String?) = Unit
        fun onSearchQueryChanged(query: String?) = Unit
        fun onQueryTextSubmitted(query: String?) = Unit
        fun onQuerySubmitted(query: String?) = Unit
        fun onQueryCleared() = Unit
        fun onSearchCancelled() = Unit
        fun onCollapsedChanged(collapsed: Boolean) = Unit
        fun onToolbarCollapsedChanged(collapsed: Boolean) = Unit
        fun onUpClicked() = Unit
        fun onCloseRequested() = Unit
        fun onSpeechInputRequested() = Unit
        fun onVoiceSearchRequested() = Unit
        fun onMenuItemClick(item: MenuItem): Boolean = false
        /** The user asked for the results again (pull or refresh action). */
        fun onSearchRefreshRequested() = Unit
        /** A refresh that only applies while the screen is resumed. */
        fun onRefreshIfResumed() = Unit
    }

    private val upButton = ImageButton(context).apply { setImageResource(android.R.drawable.ic_media_previous) }
    private val queryView = EditText(context).apply {
        isSingleLine = true
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
    private val progress = ProgressBar(context).apply { visibility = GONE }
    private val voiceButton = ImageButton(context).apply { setImageResource(android.R.drawable.ic_btn_speak_now) }
    private var listener: Listener? = null
    /**
     * When true, a tap on the up button reports onUpClicked but not onCloseRequested.
     */
    private var arrowOnly = false
    /**
     * Starts true; expand() acts and reports only while it is still true.
     */
    private var collapsed = true

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(upButton)
        // Zero width with weight 1 gives the query field all the width the buttons leave.
        addView(queryView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(progress)
        addView(voiceButton)
        upButton.setOnClickListener {
            listener?.onUpClicked()
            if (!arrowOnly) listener?.onCloseRequested()
        }
        voiceButton.setOnClickListener {
            listener?.onSpeechInputRequested()
            listener?.onVoiceSearchRequested()
        }
        queryView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString()
                listener?.onQueryTextChanged(query)
                listener?.onSearchQueryChanged(query)
                // Runs after both change callbacks whenever an edit leaves the field empty,
                // including setQuery with null or empty text.
                if (query.isNullOrEmpty()) listener?.onQueryCleared()
            }
        })
        queryView.setOnEditorActionListener { _, actionId, event ->
            val submit = actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER
            if (submit) submit()
            submit
        }
    }

    /** A blank query asks for a refresh of the results instead of a search. */
    private fun submit() {
        val query = queryView.text?.toString()
        // For example "  " only triggers onSearchRefreshRequested; non-blank text goes to both
        // submit callbacks untrimmed.
        if (query.isNullOrBlank()) {
            listener?.onSearchRefreshRequested()
            return
        }
        listener?.onQueryTextSubmitted(query)
        listener?.onQuerySubmitted(query)
    }

    /** Coming back to the screen (window focus) refreshes it. */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Fires on every gain of window focus, for example after a dialog over the window closes,
        // not only on return to the screen.
        if (hasWindowFocus) listener?.onRefreshIfResumed()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** Only the up arrow is shown (no close action on it). */
    fun setArrowOnly(arrowOnly: Boolean) {
        this.arrowOnly = arrowOnly
    }

    fun setProgressVisible(visible: Boolean) {
        progress.visibility = if (visible) VISIBLE else GONE
    }

    fun setQuery(query: String?, submit: Boolean) {
        queryView.setText(query)
        // Puts the cursor after the new text. setText has already fired the change callbacks, so
        // with submit set they come before the submit callbacks.
        queryView.setSelection(queryView.text.length)
        if (submit) submit()
    }

    fun requestQueryFocus() {
        queryView.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(queryView, 0)
    }

    /** Opens the query field. */
    fun expand() {
        if (!collapsed) return
        collapsed = false
        queryView.visibility = VISIBLE
        listener?.onCollapsedChanged(false)
        listener?.onToolbarCollapsedChanged(false)
    }
}
