package app.query;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * What a content list shows: a filter search, a local repository query, a plain list or a social
 * query. Carries a title, a sort order and a pending value to add to or remove from the query.
 */
public abstract class Query implements Parcelable {
    public enum Type { FILTER, REPOSITORY_QUERY, LIST, SOCIAL }

    /** Older name of the types. */
    public static final class QueryType {
        public static final Type FILTER = Type.FILTER;
        public static final Type REPOSITORY_QUERY = Type.REPOSITORY_QUERY;

        private QueryType() {}
    }

    private String mTitle;
    private String mSortOrder;
    private String mValue;
    private boolean mAdding;
    private boolean mRemoving;

    protected Query() {}

    protected Query(Parcel in) {
        mTitle = in.readString();
        mSortOrder = in.readString();
        mValue = in.readString();
        mAdding = in.readByte() != 0;
        mRemoving = in.readByte() != 0;
    }

    public abstract Type getType();

    @Nullable public String getTitle() { return mTitle; }
    public void setTitle(@Nullable String title) { mTitle = title; }

    @Nullable public String getSortOrder() { return mSortOrder; }
    public void setSortOrder(@Nullable String sortOrder) { mSortOrder = sortOrder; }

    @Nullable public String getValue() { return mValue; }
    public boolean isAdding() { return mAdding; }
    public boolean isRemoving() { return mRemoving; }

    /** Marks [value] as to be added by the next load. */
    public void addValue(@Nullable String value) { mValue = value; mAdding = true; }

    /** Marks [value] as to be removed by the next load. */
    public void removeValue(@Nullable String value) { mValue = value; mRemoving = true; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mSortOrder);
        dest.writeString(mValue);
        dest.writeByte((byte) (mAdding ? 1 : 0));
        dest.writeByte((byte) (mRemoving ? 1 : 0));
    }
}
