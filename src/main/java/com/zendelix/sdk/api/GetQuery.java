package com.zendelix.sdk.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A query sent as the parameters of a GET request, in the order they were set. */
public abstract class GetQuery {

    protected final Map<String, String> mParameters;

    protected GetQuery(Map<String, String> parameters) {
        mParameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    public Map<String, String> getParameters() {
        return mParameters;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && mParameters.equals(((GetQuery) o).mParameters);
    }

    @Override
    public int hashCode() {
        return mParameters.hashCode();
    }
}
