/*
 * Builds and rebuilds filter queries. builder() starts from an empty map and newBuilder() from a
 * copy of this query's parameters. The builder's setters write raw name/value strings that
 * FilterQuery's getters later parse back. Lists are written as comma lists, and null always means
 * removal.
 */
package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.search.SearchQuery.ParameterName;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A FilterQuery that can be rebuilt: newBuilder() starts from its parameters. */
public class FilterQueryX extends FilterQuery {

    private FilterQueryX(Map<String, String> parameters) {
        super(parameters);
    }

    public static Builder builder() {
        return new Builder(new LinkedHashMap<>());
    }

    public Builder newBuilder() {
        // Copying the map lets the builder change parameters without altering this query.
        return new Builder(new LinkedHashMap<>(mParameters));
    }

    public static final class Builder {
        private final Map<String, String> mParameters;

        private Builder(Map<String, String> parameters) {
            mParameters = parameters;
        }

        /** Sets a parameter; null removes it. */
        public Builder set(String name, String value) {
            // Only null removes. An empty string is kept as a value, which FilterQuery's list
            // reading treats as absent.
            if (value == null) {
                mParameters.remove(name);
            } else {
                mParameters.put(name, value);
            }
            return this;
        }

        public Builder remove(String name) {
            mParameters.remove(name);
            return this;
        }

        public Builder query(String query) {
            return set(ParameterName.QUERY.getRawValue(), query);
        }

        /** Limits to one region; null clears the regions. */
        public Builder region(String regionId) {
            // Replaces any earlier comma list of regions with this single id.
            return set(ParameterName.REGIONS.getRawValue(), regionId);
        }

        /** Limits to the area; null clears it. */
        public Builder boundingBox(BoundingBox boundingBox) {
            // Writes south latitude, west longitude, north latitude and east longitude, the order
            // getBoundingBox parses. For example, south-west (47.1, 11.2) and north-east (47.5,
            // 11.8) become "47.1,11.2,47.5,11.8".
            return set(ParameterName.BOUNDING_BOX.getRawValue(), boundingBox == null ? null
                    : boundingBox.getSouthWest().getLatitude() + "," + boundingBox.getSouthWest().getLongitude() + ","
                    + boundingBox.getNorthEast().getLatitude() + "," + boundingBox.getNorthEast().getLongitude());
        }

        /** Only content fully translated into the language; "" allows untranslated content. */
        public Builder fullyTranslatedLanguage(String language) {
            return set(ParameterName.FULLY_TRANSLATED_LANGUAGES.getRawValue(), language);
        }

        /**
         * Applies a filter suggestion: an inactive one sets its single values and adds its multi
         * values; an active one takes them away again.
         */
        public Builder apply(FilterSuggestion suggestion) {
            for (Parameter parameter : suggestion.getParameters()) {
                String name = parameter.getName();
                // A parameter that is not multi-valued is cleared by an active suggestion and set
                // to its value by an inactive one.
                if (parameter.getType() != Parameter.Type.MULTI_VALUE) {
                    set(name, suggestion.isActive() ? null : parameter.getValue());
                    continue;
                }
                String current = mParameters.get(name);
                List<String> values = current == null || current.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(current.split(",")));
                // Removing first keeps a value from appearing twice. With "b,a" stored and value
                // "b", an inactive suggestion gives "a,b", moving b to the end, while an active
                // one gives "a". A list that ends up empty removes the parameter.
                values.remove(parameter.getValue());
                if (!suggestion.isActive()) {
                    values.add(parameter.getValue());
                }
                set(name, values.isEmpty() ? null : String.join(",", values));
            }
            return this;
        }

        public FilterQueryX build() {
            return new FilterQueryX(mParameters);
        }
    }
}
