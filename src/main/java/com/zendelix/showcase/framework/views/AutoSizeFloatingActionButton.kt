package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** A floating action button that is mini on small screens (below 600 dp) and normal otherwise. */
class AutoSizeFloatingActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FloatingActionButton(context, attrs) {
    init {
        size = if (resources.configuration.smallestScreenWidthDp < 600) SIZE_MINI else SIZE_NORMAL
    }
}
