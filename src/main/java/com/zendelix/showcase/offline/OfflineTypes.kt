package com.zendelix.showcase.offline

/** Kinds of content saved for offline use. */
object OfflineTypes {
    enum class ContentType { OOI, MAP }
}
