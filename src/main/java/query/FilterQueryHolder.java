/*
 * Wraps a filter query so that it can travel through parcels as a Query of type FILTER. Writing
 * stores the query's parameters as a string map after the Query fields. Reading restores that map
 * and rebuilds an equivalent query, setting each key and value on a fresh builder.
 */
package query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.filter.FilterQueryX;

import java.util.HashMap;
import java.util.Map;

import app.query.Query;

/** A filter search over the content service; parcelled as its parameters. */
public class FilterQueryHolder extends Query {
    private final FilterQueryX mFilterQuery;

    public FilterQueryHolder(FilterQueryX filterQuery) {
        mFilterQuery = filterQuery;
    }

    /**
     * Must read in the same order that writeToParcel wrote: first the Query fields through super,
     * then the parameter map.
     */
    protected FilterQueryHolder(Parcel in) {
        super(in);
        Map<String, String> parameters = new HashMap<>();
        in.readMap(parameters, String.class.getClassLoader());
        FilterQueryX.Builder builder = FilterQueryX.builder();
        for (Map.Entry<String, String> e : parameters.entrySet()) builder.set(e.getKey(), e.getValue());
        mFilterQuery = builder.build();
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
        // A null query is written as an empty map, so reading it back gives a query built from no
        // parameters, not null.
        dest.writeMap(mFilterQuery != null ? mFilterQuery.getParameters() : new HashMap<String, String>());
    }

    /**
     * Parcel recreates holders through this field, and it must be named CREATOR.
     */
    public static final Parcelable.Creator<FilterQueryHolder> CREATOR = new Parcelable.Creator<FilterQueryHolder>() {
        @Override
        public FilterQueryHolder createFromParcel(Parcel in) {
            return new FilterQueryHolder(in);
        }

        @Override
        public FilterQueryHolder[] newArray(int size) {
            return new FilterQueryHolder[size];
        }
    };
}
