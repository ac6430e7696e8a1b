package com.zendelix.sdk.api

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

/** The one Jackson mapper of the SDK; unknown JSON fields are ignored. */
object ObjectMappers {
    private val sharedMapper: ObjectMapper = ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    @JvmStatic
    fun getSharedMapper(): ObjectMapper = sharedMapper
}
