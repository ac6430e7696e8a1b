package com.zendelix.sdk.api.image

/** Names an icon font glyph, its colour (#rrggbb) and the screen density to render it for. */
class IconFontIconQuery private constructor(
    @JvmField val mName: String,
    @JvmField val mColor: String?,
    @JvmField val mDensityString: String?,
) {
    class Builder internal constructor() {
        private var name: String = ""
        private var color: String? = null
        private var densityString: String? = null
        fun name(name: String) = apply { this.name = name }
        fun color(color: String?) = apply { this.color = color }
        fun densityString(densityString: String?) = apply { this.densityString = densityString }
        fun build() = IconFontIconQuery(name, color, densityString)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
