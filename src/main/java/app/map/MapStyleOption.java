package app.map;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

/** How the locate-me button shows the current map mode: its icon and an optional tint. */
public class MapStyleOption {
    private final int mIconRes;
    private final int mTintColorRes;

    public MapStyleOption(@DrawableRes int iconRes, @ColorRes int tintColorRes) {
        mIconRes = iconRes;
        mTintColorRes = tintColorRes;
    }

    public int getIconRes() { return mIconRes; }

    public boolean hasTint() { return mTintColorRes != 0; }

    public int getTintColorRes() { return mTintColorRes; }
}
