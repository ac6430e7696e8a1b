package mapview;

/** What the map shows while a screen is on top: its buttons and the insets of the screen's own views. */
public final class MapUiConfig {
    private final boolean mMapButtonsVisible;
    private final boolean mLocationButtonVisible;
    private final boolean mLayerButtonVisible;
    private final float mBottomInset;
    private final float mHorizontalOffset;

    private MapUiConfig(Builder builder) {
        mMapButtonsVisible = builder.mMapButtonsVisible;
        mLocationButtonVisible = builder.mLocationButtonVisible;
        mLayerButtonVisible = builder.mLayerButtonVisible;
        mBottomInset = builder.mBottomInset;
        mHorizontalOffset = builder.mHorizontalOffset;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        Builder b = new Builder();
        b.mMapButtonsVisible = mMapButtonsVisible;
        b.mLocationButtonVisible = mLocationButtonVisible;
        b.mLayerButtonVisible = mLayerButtonVisible;
        b.mBottomInset = mBottomInset;
        b.mHorizontalOffset = mHorizontalOffset;
        return b;
    }

    public boolean isMapButtonsVisible() { return mMapButtonsVisible; }

    public boolean isLocationButtonVisible() { return mLocationButtonVisible; }

    public boolean isLayerButtonVisible() { return mLayerButtonVisible; }

    public float getBottomInset() { return mBottomInset; }

    public float getHorizontalOffset() { return mHorizontalOffset; }

    public static final class Builder {
        private boolean mMapButtonsVisible = true;
        private boolean mLocationButtonVisible = true;
        private boolean mLayerButtonVisible = true;
        private float mBottomInset;
        private float mHorizontalOffset;

        public Builder setMapButtonsVisible(boolean visible) { mMapButtonsVisible = visible; return this; }

        public Builder setLocationButtonVisible(boolean visible) { mLocationButtonVisible = visible; return this; }

        public Builder setLayerButtonVisible(boolean visible) { mLayerButtonVisible = visible; return this; }

        /** Height in px that the screen's views cover at the bottom of the map. */
        public Builder setBottomInset(float inset) { mBottomInset = inset; return this; }

        public float bottomInset() { return mBottomInset; }

        /** Horizontal px by which the visible map centre is shifted (e.g. by a side panel). */
        public Builder setHorizontalOffset(float offset) { mHorizontalOffset = offset; return this; }

        public float horizontalOffset() { return mHorizontalOffset; }

        public MapUiConfig build() { return new MapUiConfig(this); }
    }
}
