package common

import android.text.Spanned
import androidx.core.text.HtmlCompat

/** Renders the simple HTML markup of a resource string (bold, links, line breaks). */
fun String.toStyledText(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
