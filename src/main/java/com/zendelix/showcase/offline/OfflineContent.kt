package com.zendelix.showcase.offline

/** What the offline lists show. */
object OfflineContent {
    enum class Type { OOI, MAP }
}
