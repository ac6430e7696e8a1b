package feed.view

import android.view.View

/** Click callbacks of the feed item parts (author, item, comment, answer). */
typealias OnClickListener = View.OnClickListener

typealias OnLayoutChangeListener = View.OnLayoutChangeListener
