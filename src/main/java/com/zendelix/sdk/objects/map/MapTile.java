/*
 * Identifies a web mercator map tile by x, y and zoom, and computes which tile contains a
 * position. from maps longitude linearly and latitude through the mercator projection into tile
 * indices, then clamps both to the grid. The Builder also serves Jackson when tiles arrive as
 * JSON.
 */
package com.zendelix.sdk.objects.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * A slippy map tile (web mercator x/y at a zoom level).
 */
@JsonDeserialize(builder = MapTile.Builder.class)
public class MapTile {

    private final int mX;
    private final int mY;
    private final int mZoom;

    private MapTile(Builder builder) {
        mX = builder.mX;
        mY = builder.mY;
        mZoom = builder.mZoom;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getZoom() {
        return mZoom;
    }

    /**
     * The tile that holds the given position at the given zoom level.
     */
    public static MapTile from(ApiLocation location, int zoom) {
        // n is the number of tiles per axis, 2 to the power zoom; the int shift gives a positive n
        // only for zoom 0 to 30.
        int n = 1 << zoom;
        // Latitude is clamped to ±85.05112878 degrees, the edge of the square web mercator map,
        // because tan and 1/cos grow without bound towards the poles.
        double latRad = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, location.getLatitude())));
        // Example at zoom 1 (n = 2): longitude 0 gives 180/360*2 = 1, so x = 1.
        int x = (int) Math.floor((location.getLongitude() + 180) / 360 * n);
        // Same example: latitude 0 gives log(0 + 1) = 0, so y = (1 - 0)/2*2 = 1 and the tile is
        // (1, 1). Northern positions get the smaller y.
        int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n);
        // Clamping keeps both indices in 0..n-1. Longitude 180 gives x = n, which is moved to n -
        // 1, and longitudes outside -180..180 are pulled to the nearest edge too.
        return builder().x(Math.min(n - 1, Math.max(0, x))).y(Math.min(n - 1, Math.max(0, y))).zoom(zoom).build();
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
     * Builder of {@link MapTile}.
     */
    public static final class Builder {

        private int mX;
        private int mY;
        private int mZoom;

        public Builder() {
        }

        public Builder(MapTile source) {
            mX = source.mX;
            mY = source.mY;
            mZoom = source.mZoom;
        }

        @JsonProperty("x")
        public Builder x(int x) {
            mX = x;
            return this;
        }

        @JsonProperty("y")
        public Builder y(int y) {
            mY = y;
            return this;
        }

        @JsonProperty("zoom")
        public Builder zoom(int zoom) {
            mZoom = zoom;
            return this;
        }

        public MapTile build() {
            return new MapTile(this);
        }
    }
}
