package com.zendelix.sdk.api

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** The backend's answer envelope: {"answers": [...]}, one entry per requested object. */
class Response<T> @JsonCreator constructor(@JsonProperty("answers") answers: List<T>?) {
    @get:JsonProperty("answers")
    val answers: List<T> = answers ?: emptyList()
}
