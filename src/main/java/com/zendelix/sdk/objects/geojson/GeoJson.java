/*
 * Deserialized by Jackson through Builder, this single recursive class stands for every GeoJSON
 * kind. type says which kind, coordinates holds the raw nested arrays of a geometry, geometry and
 * properties belong to a feature, and features belongs to a collection. joinedCoordinates() walks
 * the object depth-first and turns each position array into an ApiLocation through addPositions();
 * getPoint() takes the first of those. Builder.addProperty() lets code add feature properties one
 * at a time.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A GeoJSON object: a geometry, a feature (geometry and properties) or a feature collection. Coordinates are kept as the JSON arrays they are ([lng, lat, alt] positions).
 */
@JsonDeserialize(builder = GeoJson.Builder.class)
public class GeoJson {

    public enum Type {
        @JsonProperty("Point") POINT("Point"),
        @JsonProperty("MultiPoint") MULTI_POINT("MultiPoint"),
        @JsonProperty("LineString") LINE_STRING("LineString"),
        @JsonProperty("MultiLineString") MULTI_LINE_STRING("MultiLineString"),
        @JsonProperty("Polygon") POLYGON("Polygon"),
        @JsonProperty("MultiPolygon") MULTI_POLYGON("MultiPolygon"),
        @JsonProperty("GeometryCollection") GEOMETRY_COLLECTION("GeometryCollection"),
        @JsonProperty("Feature") FEATURE("Feature"),
        @JsonProperty("FeatureCollection") FEATURE_COLLECTION("FeatureCollection");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final Type mType;
    private final JsonNode mCoordinates;
    private final GeoJson mGeometry;
    private final Map<String,Object> mProperties;
    private final List<GeoJson> mFeatures;

    private GeoJson(Builder builder) {
        mType = builder.mType;
        mCoordinates = builder.mCoordinates;
        mGeometry = builder.mGeometry;
        // Stored as the same map instance given to properties(); only addProperty() switches the
        // builder to a new map.
        mProperties = builder.mProperties;
        mFeatures = CollectionUtils.safeCopy(builder.mFeatures);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return mType;
    }

    public JsonNode getCoordinates() {
        return mCoordinates;
    }

    public GeoJson getGeometry() {
        return mGeometry;
    }

    public Map<String,Object> getProperties() {
        return mProperties;
    }

    public List<GeoJson> getFeatures() {
        return mFeatures;
    }

    /**
     * The first position of this object (of its geometry for a feature, of its first feature for a
     * collection), or null when it has none.
     */
    @JsonIgnore
    public ApiLocation getPoint() {
        // Collects every position just to return the first. The @JsonIgnore keeps Jackson from
        // writing this out as a point property; joinedCoordinates needs no such annotation, since
        // it lacks a get prefix.
        List<ApiLocation> coordinates = joinedCoordinates();
        return coordinates.isEmpty() ? null : coordinates.get(0);
    }

    /**
     * All positions of this object in order: the features of a collection one after the other.
     */
    public List<ApiLocation> joinedCoordinates() {
        List<ApiLocation> result = new ArrayList<>();
        // Order matters for getPoint(): geometry positions come first, then features in list
        // order, then this object's own coordinates.
        if (mGeometry != null) {
            result.addAll(mGeometry.joinedCoordinates());
        }
        for (GeoJson feature : mFeatures) {
            result.addAll(feature.joinedCoordinates());
        }
        if (mCoordinates != null) {
            addPositions(mCoordinates, result);
        }
        return result;
    }

    private static void addPositions(JsonNode node, List<ApiLocation> result) {
        // A node counts as a position when it has at least two elements and the first is numeric;
        // otherwise its children are searched, so Point, LineString and Polygon nesting depths all
        // work. Example: [[8.5, 47.3], [9.0, 47.4, 410]] gives two locations, the first with
        // altitude NaN and the second with altitude 410.
        if (node.size() >= 2 && node.get(0).isNumber()) {
            result.add(ApiLocation.builder()
                    .longitude(node.get(0).asDouble())
                    .latitude(node.get(1).asDouble())
                    .altitude(node.size() > 2 ? node.get(2).asDouble() : Double.NaN)
                    .build());
        } else {
            // Iterating a numeric or text node yields nothing in Jackson, so stray scalars add no
            // positions.
            for (JsonNode child : node) {
                addPositions(child, result);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return OoiUtils.fieldsEqual(this, o);
    }

    @Override
    public int hashCode() {
        return OoiUtils.fieldsHash(this);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link GeoJson}.
     */
    public static final class Builder {

        private Type mType;
        private JsonNode mCoordinates;
        private GeoJson mGeometry;
        private Map<String,Object> mProperties;
        private List<GeoJson> mFeatures;

        public Builder() {
        }

        public Builder(GeoJson source) {
            mType = source.mType;
            mCoordinates = source.mCoordinates;
            mGeometry = source.mGeometry;
            mProperties = source.mProperties;
            mFeatures = CollectionUtils.safeCopy(source.mFeatures);
        }

        @JsonProperty("type")
        public Builder type(Type type) {
            mType = type;
            return this;
        }

        @JsonProperty("coordinates")
        public Builder coordinates(JsonNode coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        @JsonProperty("geometry")
        public Builder geometry(GeoJson geometry) {
            mGeometry = geometry;
            return this;
        }

        @JsonProperty("properties")
        public Builder properties(Map<String,Object> properties) {
            mProperties = properties;
            return this;
        }

        @JsonProperty("features")
        public Builder features(List<GeoJson> features) {
            mFeatures = features;
            return this;
        }

        /**
         * Adds (or replaces) one property of a feature.
         */
        public Builder addProperty(String key, Object value) {
            // A fresh LinkedHashMap on each call leaves the map passed to properties(), or shared
            // with the source GeoJson, unchanged. Insertion order is kept, and replacing an
            // existing key keeps its first position. Example: adding "a", then "b", then "a" again
            // gives the order a, b with a's new value.
            Map<String, Object> properties = new LinkedHashMap<>();
            if (mProperties != null) {
                properties.putAll(mProperties);
            }
            properties.put(key, value);
            mProperties = properties;
            return this;
        }

        public GeoJson build() {
            return new GeoJson(this);
        }
    }
}
