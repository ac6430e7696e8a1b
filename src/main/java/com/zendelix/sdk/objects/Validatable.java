package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An object that can tell whether it holds all of its mandatory fields.
 */
public interface Validatable {

    /**
     * Derived from the other fields, so it is never written to JSON.
     */
    @JsonIgnore
    boolean isValid();
}
