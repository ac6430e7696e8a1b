package app.filter.chips;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.search.SearchQuery;
import com.zendelix.sdk.objects.search.SearchType;

import app.query.Query;
import hg.FilterQuery2;
import query.FilterQueryHolder;

/** Chip of one searched content type; applying it limits a filter search to that type. */
public class TypeChip extends Chip {

  public final SearchType type;

  public TypeChip(boolean available, SearchType type, String label) {
    super(available, label, null);
    this.type = type;
  }

  /** Limits a filter search to this type; null for other queries. */
  @Override
  public Query transformSelected(Query query) {
    FilterQueryX fq = filterQuery(query);
    return fq == null ? null : new FilterQuery2(fq.newBuilder().set(typeParameter(), type.mRawValue).build());
  }

  /** Removes the type limit from a filter search; null for other queries. */
  @Override
  public Query transformAvailable(Query query) {
    FilterQueryX fq = filterQuery(query);
    return fq == null ? null : new FilterQuery2(fq.newBuilder().remove(typeParameter()).build());
  }

  static FilterQueryX filterQuery(Query query) {
    return query != null && query.getType() == Query.Type.FILTER ? ((FilterQueryHolder) query).getFilterQuery() : null;
  }

  private static String typeParameter() {
    return SearchQuery.ParameterName.TYPE.getRawValue();
  }

  /** The type limit as "type=value". */
  @Override
  public String toQueryString() {
    return typeParameter() + "=" + type.mRawValue;
  }
}
