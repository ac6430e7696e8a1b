package hg;

import android.os.Parcel;
import android.os.Parcelable;

import app.query.Query;
import com.zendelix.sdk.api.filter.FilterQueryX;

/** A filter search against the backend. */
public class FilterQuery2 extends Query {
    private final FilterQueryX mFilterQuery;

    public FilterQuery2(FilterQueryX filterQuery) {
        mFilterQuery = filterQuery;
    }

    protected FilterQuery2(Parcel in) {
        super(in);
        mFilterQuery = (FilterQueryX) in.readValue(FilterQueryX.class.getClassLoader());
    }

    public FilterQueryX getFilterQuery() {
        return mFilterQuery;
    }

    @Override
    public Type getType() {
        return Type.FILTER;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mFilterQuery);
    }

    public static final Parcelable.Creator<FilterQuery2> CREATOR = new Parcelable.Creator<FilterQuery2>() {
        @Override public FilterQuery2 createFromParcel(Parcel in) { return new FilterQuery2(in); }
        @Override public FilterQuery2[] newArray(int size) { return new FilterQuery2[size]; }
    };
}
