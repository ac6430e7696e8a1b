/*
 * Adds three switches (automatic loading, paging and caching) to a parcelable query. They survive
 * parceling because they are written after the base query's fields and read back in the same
 * order.
 */
package app.query;

import android.os.Parcel;

/** A query holder that loads its results in pages, optionally cached and started automatically. */
public abstract class BaseHolder extends Query {
    private boolean mAutoLoad;
    private boolean mPaginated;
    private boolean mCacheEnabled;

    protected BaseHolder() {}

    /**
     * Reads the three flags in the order writeToParcel writes them, after the base fields;
     * reordering one side only would swap the switches.
     */
    protected BaseHolder(Parcel in) {
        super(in);
        mAutoLoad = in.readByte() != 0;
        mPaginated = in.readByte() != 0;
        mCacheEnabled = in.readByte() != 0;
    }

    public boolean isAutoLoad() { return mAutoLoad; }
    public void setAutoLoad(boolean autoLoad) { mAutoLoad = autoLoad; }
    public boolean isPaginated() { return mPaginated; }
    public void setPaginated(boolean paginated) { mPaginated = paginated; }
    public boolean isCacheEnabled() { return mCacheEnabled; }
    public void enableCache(boolean enabled) { mCacheEnabled = enabled; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (mAutoLoad ? 1 : 0));
        dest.writeByte((byte) (mPaginated ? 1 : 0));
        dest.writeByte((byte) (mCacheEnabled ? 1 : 0));
    }
}
