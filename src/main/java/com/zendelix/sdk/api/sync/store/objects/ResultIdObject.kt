package com.zendelix.sdk.api.sync.store.objects

/** A backend id as the server lists it, with its last modification time when known. */
class ResultIdObject @JvmOverloads constructor(val id: String, val lastModifiedAt: String? = null)
