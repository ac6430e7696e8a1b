/*
 * An immutable value of seven settings. It is made through Builder, and toBuilder gives a builder
 * to change a copy. The private constructor copies every builder field, so changing the builder
 * later does not alter a config that is already built.
 */
package state;

import android.view.View;

/** How the activity frames a module: map, toolbar, bottom navigation and floating buttons. */
public final class ModuleUiConfig {
    private final boolean mMapVisible;
    private final boolean mMapInteractive;
    private final int mMapTopPadding;
    private final int mMapBottomPadding;
    private final boolean mBottomNavigationVisible;
    private final boolean mToolbarVisible;
    private final int mFabVisibility;

    /**
     * Copies each field, so one builder can be reused to build several configs.
     */
    private ModuleUiConfig(Builder b) {
        mMapVisible = b.mMapVisible;
        mMapInteractive = b.mMapInteractive;
        mMapTopPadding = b.mMapTopPadding;
        mMapBottomPadding = b.mMapBottomPadding;
        mBottomNavigationVisible = b.mBottomNavigationVisible;
        mToolbarVisible = b.mToolbarVisible;
        mFabVisibility = b.mFabVisibility;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        // Passes all seven fields back, so toBuilder().build() equals the original.
        // config.toBuilder().toolbarVisible(false).build() changes only the toolbar.
        return new Builder().mapVisible(mMapVisible).mapInteractive(mMapInteractive).mapTopPadding(mMapTopPadding)
                .mapBottomPadding(mMapBottomPadding).bottomNavigationVisible(mBottomNavigationVisible)
                .toolbarVisible(mToolbarVisible).fabVisibility(mFabVisibility);
    }

    public boolean isMapVisible() { return mMapVisible; }

    public boolean isMapInteractive() { return mMapInteractive; }

    /**
     * Paddings are pixel values, stored exactly as given to the builder.
     */
    public int getMapTopPadding() { return mMapTopPadding; }

    public int getMapBottomPadding() { return mMapBottomPadding; }

    public boolean isBottomNavigationVisible() { return mBottomNavigationVisible; }

    public boolean isToolbarVisible() { return mToolbarVisible; }

    /** View.VISIBLE, INVISIBLE or GONE. */
    public int getFabVisibility() { return mFabVisibility; }

    /** Defaults: no map, toolbar and bottom navigation shown, floating buttons visible. */
    public static final class Builder {
        /**
         * The map fields start false and 0: no map, not interactive, no padding.
         */
        private boolean mMapVisible;
        private boolean mMapInteractive;
        private int mMapTopPadding;
        private int mMapBottomPadding;
        private boolean mBottomNavigationVisible = true;
        private boolean mToolbarVisible = true;
        /**
         * fabVisibility is not checked; any int is stored as given.
         */
        private int mFabVisibility = View.VISIBLE;

        public Builder mapVisible(boolean visible) { mMapVisible = visible; return this; }

        public Builder mapInteractive(boolean interactive) { mMapInteractive = interactive; return this; }

        public Builder mapTopPadding(int px) { mMapTopPadding = px; return this; }

        public Builder mapBottomPadding(int px) { mMapBottomPadding = px; return this; }

        public Builder bottomNavigationVisible(boolean visible) { mBottomNavigationVisible = visible; return this; }

        public Builder toolbarVisible(boolean visible) { mToolbarVisible = visible; return this; }

        public Builder fabVisibility(int visibility) { mFabVisibility = visibility; return this; }

        public ModuleUiConfig build() { return new ModuleUiConfig(this); }
    }
}
