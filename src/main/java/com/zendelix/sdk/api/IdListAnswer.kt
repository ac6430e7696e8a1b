package com.zendelix.sdk.api

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/** An answer listing object ids; the backend sends it as an IdListResponse. */
@JsonDeserialize(`as` = IdListResponse::class)
abstract class IdListAnswer
