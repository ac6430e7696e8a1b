package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What the current user may do with a content object.
 */
public enum Permission {
    @JsonProperty("viewOf") VIEW_OF("viewOf"),
    @JsonProperty("create") CREATE("create"),
    @JsonProperty("edit") EDIT("edit"),
    @JsonProperty("delete") DELETE("delete"),
    @JsonProperty("publish") PUBLISH("publish");

    public final String mRawValue;

    Permission(String rawValue) {
        mRawValue = rawValue;
    }
}
