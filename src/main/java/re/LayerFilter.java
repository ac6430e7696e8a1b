/*
 * Holds one group of map layer options for the filter button. The group carries the options in
 * display order, its icon and the index of the default option. Each option carries an id, title,
 * icon and color. Options compare by id alone, so two options with the same id are equal even when
 * their titles or colors differ.
 */
package re;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A group of mutually exclusive map layer options, offered by the map's filter button. */
public final class LayerFilter {
    private final Group mGroup;

    public LayerFilter(Group group) {
        mGroup = group;
    }

    public Group getGroup() {
        return mGroup;
    }

    public static final class Group {
        private final List<Option> mOptions;
        private final int mIconRes;
        /**
         * An index into mOptions; it is not checked against the list size here.
         */
        private final int mDefaultIndex;

        public Group(List<Option> options, @DrawableRes int iconRes, int defaultIndex) {
            // A read-only view: callers cannot change the options through the group, but later
            // changes to the passed list still show through.
            mOptions = Collections.unmodifiableList(options);
            mIconRes = iconRes;
            mDefaultIndex = defaultIndex;
        }

        public List<Option> getOptions() { return mOptions; }

        @DrawableRes
        public int getIconRes() { return mIconRes; }

        /** The option shown as selected while the user has chosen none. */
        public int getDefaultIndex() { return mDefaultIndex; }
    }

    public static final class Option {
        private final String mId;
        private final String mTitle;
        private final int mIconRes;
        private final int mColor;

        public Option(String id, String title, @DrawableRes int iconRes, @ColorInt int color) {
            mId = id;
            mTitle = title;
            mIconRes = iconRes;
            mColor = color;
        }

        public String getId() { return mId; }

        public String getTitle() { return mTitle; }

        @DrawableRes
        public int getIconRes() { return mIconRes; }

        @ColorInt
        public int getColor() { return mColor; }

        /**
         * Both equals and hashCode use only the id, so options can be found in sets and maps by
         * id; two null ids count as equal.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Option && Objects.equals(mId, ((Option) o).mId);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mId);
        }
    }
}
