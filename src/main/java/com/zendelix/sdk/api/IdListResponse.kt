package com.zendelix.sdk.api

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** {"ids": [...]}: the ids of the objects an id list request matched, in the backend's order. */
class IdListResponse @JsonCreator constructor(@JsonProperty("ids") ids: List<String>?) : IdListAnswer() {
    @get:JsonProperty("ids")
    val ids: List<String> = ids ?: emptyList()
}
