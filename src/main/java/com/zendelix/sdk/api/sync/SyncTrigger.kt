package com.zendelix.sdk.api.sync

/** What started a sync: the user (pull to refresh, sync button) or the app itself. */
enum class SyncTrigger { USER, AUTOMATIC }
