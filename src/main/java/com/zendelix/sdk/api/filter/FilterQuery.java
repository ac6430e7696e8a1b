package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.search.SearchQuery.ParameterName;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.search.SearchType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A content filter as search parameters: free text (q), types and categories (comma lists), an
 * area ("south,west,north,east") and regions (comma list of ids).
 */
public class FilterQuery extends GetQuery {

    protected FilterQuery(Map<String, String> parameters) {
        super(parameters);
    }

    public String getQuery() {
        return mParameters.get(ParameterName.QUERY.getRawValue());
    }

    /** The types filtered for; null when no type is set. Unknown raw values are skipped. */
    public Set<SearchType> getTypes() {
        List<String> raw = list(ParameterName.TYPE);
        if (raw == null) {
            return null;
        }
        Set<SearchType> types = new LinkedHashSet<>();
        for (String value : raw) {
            SearchType type = SearchType.from(value);
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

    /** The category ids filtered for; null when none is set. */
    public Set<String> getCategories() {
        List<String> raw = list(ParameterName.CATEGORY);
        return raw == null ? null : new LinkedHashSet<>(raw);
    }

    /** The languages content must be fully translated into; null when any is allowed. */
    public Set<String> getFullyTranslatedLanguages() {
        List<String> raw = list(ParameterName.FULLY_TRANSLATED_LANGUAGES);
        return raw == null ? null : new LinkedHashSet<>(raw);
    }

    public List<String> getRegions() {
        return list(ParameterName.REGIONS);
    }

    public BoundingBox getBoundingBox() {
        List<String> raw = list(ParameterName.BOUNDING_BOX);
        if (raw == null || raw.size() != 4) {
            return null;
        }
        return BoundingBox.builder()
                .southWest(ApiLocation.builder().latitude(Double.parseDouble(raw.get(0))).longitude(Double.parseDouble(raw.get(1))).build())
                .northEast(ApiLocation.builder().latitude(Double.parseDouble(raw.get(2))).longitude(Double.parseDouble(raw.get(3))).build())
                .build();
    }

    /** The comma separated values of a parameter; null when it is absent or empty. */
    private List<String> list(ParameterName name) {
        String value = mParameters.get(name.getRawValue());
        return value == null || value.isEmpty() ? null : new ArrayList<>(Arrays.asList(value.split(",")));
    }
}
