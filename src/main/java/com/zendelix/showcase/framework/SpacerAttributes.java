/*
 * Immutable description of a spacer, assembled with the nested Builder and read back through
 * getters. It is Serializable so it can travel inside argument bundles or saved state. A fresh
 * builder gives height 0, no divider, zero insets and CENTER_VERTICAL gravity.
 */
package com.zendelix.showcase.framework;

import java.io.Serializable;

/** Size and divider of a spacer between content blocks (sizes in dp). */
public final class SpacerAttributes implements Serializable {
    private final int mHeight;
    private final boolean mShowDivider;
    private final int mDividerInsetStart;
    private final int mDividerInsetEnd;
    private final int mDividerGravity;

    /**
     * Copies every builder field, so changing or reusing the builder after build() leaves earlier
     * instances untouched.
     */
    private SpacerAttributes(Builder b) {
        mHeight = b.mHeight;
        mShowDivider = b.mShowDivider;
        mDividerInsetStart = b.mDividerInsetStart;
        mDividerInsetEnd = b.mDividerInsetEnd;
        mDividerGravity = b.mDividerGravity;
    }

    public static Builder builder() { return new Builder(); }

    public int getHeight() { return mHeight; }
    public boolean isShowDivider() { return mShowDivider; }
    public int getDividerInsetStart() { return mDividerInsetStart; }
    public int getDividerInsetEnd() { return mDividerInsetEnd; }
    public int getDividerGravity() { return mDividerGravity; }

    public static final class Builder {
        private int mHeight;
        private boolean mShowDivider;
        private int mDividerInsetStart;
        private int mDividerInsetEnd;
        /**
         * The only builder field with a non-zero default; the others start at 0 or false.
         */
        private int mDividerGravity = android.view.Gravity.CENTER_VERTICAL;

        public Builder height(int height) { mHeight = height; return this; }
        public Builder showDivider(boolean show) { mShowDivider = show; return this; }
        public Builder dividerInsetStart(int inset) { mDividerInsetStart = inset; return this; }
        public Builder dividerInsetEnd(int inset) { mDividerInsetEnd = inset; return this; }
        public Builder dividerGravity(int gravity) { mDividerGravity = gravity; return this; }
        public SpacerAttributes build() { return new SpacerAttributes(this); }
    }
}
