/*
 * Holds a fixed list of snippets as a query of type LIST. It carries the list through a Parcel by
 * wrapping each snippet in a parcelable wrapper on write and unwrapping each one on read.
 */
package app.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.parcelable.ooi.OoiSnippetWrapper;

import java.util.ArrayList;
import java.util.List;

/** A fixed list of snippets. */
public class ListQuery extends Query {
    private final List<OoiSnippet> mItems;

    /**
     * Copies the given list, so later changes to the caller's list do not reach the query.
     */
    public ListQuery(List<OoiSnippet> items) { mItems = new ArrayList<>(items); }

    protected ListQuery(Parcel in) {
        super(in);
        List<OoiSnippetWrapper> wrappers = new ArrayList<>();
        // Reads the wrappers written by writeToParcel, after the base fields, and unwraps each one
        // in turn, so the items keep their order.
        in.readList(wrappers, OoiSnippetWrapper.class.getClassLoader());
        mItems = new ArrayList<>();
        for (OoiSnippetWrapper w : wrappers) mItems.add(w.value());
    }

    public List<OoiSnippet> getItems() { return mItems; }

    @Override
    public Type getType() { return Type.LIST; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        List<OoiSnippetWrapper> wrappers = new ArrayList<>();
        for (OoiSnippet s : mItems) wrappers.add(new OoiSnippetWrapper(s));
        dest.writeList(wrappers);
    }

    public static final Parcelable.Creator<ListQuery> CREATOR = new Parcelable.Creator<ListQuery>() {
        @Override public ListQuery createFromParcel(Parcel in) { return new ListQuery(in); }
        @Override public ListQuery[] newArray(int size) { return new ListQuery[size]; }
    };
}
