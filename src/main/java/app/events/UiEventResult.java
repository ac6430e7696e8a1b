/*
 * Describes how the fragment on screen wants the map laid out, built once from a Builder and then
 * read through final public fields. The constructor turns the builder's offsets into ready padding
 * arrays, where -1 means a side is left unset, and copies the other settings as they are. The
 * builder is kept so that toBuilder can hand out an independent copy, letting a caller derive a
 * changed result without touching this one. Builder defaults mean no paddings, a visible and
 * scrollable map, and null for every control the result leaves alone.
 */
package app.events;

import android.app.Activity;
import android.content.Context;

/**
 * What the current fragment wants from the map below it: paddings (left, top, right, bottom; -1
 * means none), visible controls and the overflow menu. Null fields leave the map as it is.
 */
public class UiEventResult {
    public final int[] padding;
    public final int[] fullscreenPadding;
    public final int additionalScalePadding;
    public final boolean mapScrollingEnabled;
    public final boolean mapVisible;
    public final boolean bottomBarVisible;
    public final Boolean bottomButtonsVisible;
    public final Integer compassVisibility;
    public final Boolean mapLockButtonEnabled;
    public final Boolean facilityButtonEnabled;
    public final Boolean scaleViewEnabled;
    public final Boolean legendEnabled;
    public final Integer legendTopPadding;
    public final Integer mapMenuResId;
    /**
     * Kept only for toBuilder; the public fields are already computed from it and do not change
     * when a copy is edited.
     */
    private final Builder mBuilder;

    private UiEventResult(Builder b) {
        mBuilder = b;
        // Bottom stays -1 only when nothing was set. Otherwise an unset bottom offset counts as 0
        // and the panel and extra padding are added: offset -1, panel 120, padding 0 gives 120,
        // and offset 40, panel 0, padding 16 gives 56.
        int bottom = b.mBottomOffset == -1 && b.mPanelOffset == 0 && b.mBottomPadding == 0 ? -1
                : Math.max(b.mBottomOffset, 0) + b.mPanelOffset + b.mBottomPadding;
        // The right side is never padded; left and top pass their -1 straight through when unset.
        padding = new int[]{b.mSideOffset, b.mTopOffset, -1, bottom};
        // In fullscreen only the extra bottom padding applies; a padding of 0 becomes -1 so the
        // side stays unset.
        fullscreenPadding = new int[]{-1, -1, -1, b.mBottomPadding == 0 ? -1 : b.mBottomPadding};
        // The scale view is moved up by the panel height on its own, apart from the bottom
        // padding.
        additionalScalePadding = b.mPanelOffset;
        mapScrollingEnabled = b.mMapScrollingEnabled;
        mapVisible = b.mMapVisible;
        bottomBarVisible = b.mBottomBarVisible;
        bottomButtonsVisible = b.mBottomButtonsVisible;
        compassVisibility = b.mCompassVisibility;
        mapLockButtonEnabled = b.mMapLockButtonEnabled;
        facilityButtonEnabled = b.mFacilityButtonEnabled;
        scaleViewEnabled = b.mScaleViewEnabled;
        legendEnabled = b.mLegendEnabled;
        legendTopPadding = b.mLegendTopPadding;
        mapMenuResId = b.mMapMenuResId;
    }

    /** Map fully usable, no paddings, controls unchanged. */
    public static UiEventResult createDefault(Context context) { return new Builder().build(); }

    public Builder toBuilder() { return mBuilder.copy(); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        /**
         * Offsets use -1 for unset, so an explicit -1 cannot be told apart from no value. Panel
         * offset and bottom padding start at 0.
         */
        private int mTopOffset = -1, mBottomOffset = -1, mSideOffset = -1, mPanelOffset, mBottomPadding;
        private boolean mMapScrollingEnabled = true, mMapVisible = true, mBottomBarVisible = true;
        /**
         * Boxed so that null can mean "leave this control as it is" rather than on or off.
         */
        private Boolean mBottomButtonsVisible, mMapLockButtonEnabled, mFacilityButtonEnabled, mScaleViewEnabled, mLegendEnabled;
        private Integer mCompassVisibility, mLegendTopPadding, mMapMenuResId;

        /**
         * Copies field by field, so a new builder field must be added here too, or toBuilder
         * silently drops it.
         */
        private Builder copy() {
            Builder b = new Builder();
            b.mTopOffset = mTopOffset; b.mBottomOffset = mBottomOffset; b.mSideOffset = mSideOffset;
            b.mPanelOffset = mPanelOffset; b.mBottomPadding = mBottomPadding;
            b.mMapScrollingEnabled = mMapScrollingEnabled; b.mMapVisible = mMapVisible; b.mBottomBarVisible = mBottomBarVisible;
            b.mBottomButtonsVisible = mBottomButtonsVisible; b.mMapLockButtonEnabled = mMapLockButtonEnabled;
            b.mFacilityButtonEnabled = mFacilityButtonEnabled; b.mScaleViewEnabled = mScaleViewEnabled;
            b.mLegendEnabled = mLegendEnabled; b.mCompassVisibility = mCompassVisibility;
            b.mLegendTopPadding = mLegendTopPadding; b.mMapMenuResId = mMapMenuResId;
            return b;
        }

        /**
         * Getters return -1 while an offset is unset.
         */
        public int topOffset() { return mTopOffset; }
        public Builder topOffset(int offset) { mTopOffset = offset; return this; }
        public int bottomOffset() { return mBottomOffset; }
        public Builder bottomOffset(int offset) { mBottomOffset = offset; return this; }
        public int sideOffset() { return mSideOffset; }
        public Builder sideOffset(int offset) { mSideOffset = offset; return this; }
        public Builder panelOffset(int offset) { mPanelOffset = offset; return this; }
        public Builder bottomPadding(int padding) { mBottomPadding = padding; return this; }
        public Builder mapVisible(boolean visible) { mMapVisible = visible; return this; }
        public Builder bottomBarVisible(boolean visible) { mBottomBarVisible = visible; return this; }
        public Builder mapScrollingEnabled(boolean enabled) { mMapScrollingEnabled = enabled; return this; }
        public Builder bottomButtonsVisible(Boolean visible) { mBottomButtonsVisible = visible; return this; }
        public Builder compassVisibility(Integer visibility) { mCompassVisibility = visibility; return this; }
        public Builder mapLockButtonEnabled(Boolean enabled) { mMapLockButtonEnabled = enabled; return this; }
        public Builder facilityButtonEnabled(Boolean enabled) { mFacilityButtonEnabled = enabled; return this; }
        public Builder scaleViewEnabled(Boolean enabled) { mScaleViewEnabled = enabled; return this; }
        public Builder legendEnabled(Boolean enabled) { mLegendEnabled = enabled; return this; }
        public Builder legendTopPadding(Integer padding) { mLegendTopPadding = padding; return this; }
        public Builder mapMenuResId(Integer resId) { mMapMenuResId = resId; return this; }

        /** Vertical offset of floating content below the top bar: the top offset, else the status bar height. */
        public int toolbarOffset(Activity activity) {
            // An explicit top offset wins. Without an activity 0 is returned, and otherwise the
            // platform status bar height is looked up by its resource name, falling back to 0 if
            // it is missing.
            if (mTopOffset != -1) return mTopOffset;
            if (activity == null) return 0;
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        }

        public UiEventResult build() { return new UiEventResult(this); }
    }
}
