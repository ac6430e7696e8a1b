package app.filter.chips;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.filter.Parameter;

import app.query.Query;
import hg.FilterQuery2;

/** Chip of one search parameter (name and value), such as "recommends". */
public class ParameterChip extends Chip {

  private final Parameter parameter;

  public ParameterChip(boolean available, Parameter parameter, String label) {
    super(available, label, null);
    this.parameter = parameter;
  }

  public Parameter getParameter() {
    return parameter;
  }

  /** Sets the parameter in a filter search; null for other queries. */
  @Override
  public Query transformSelected(Query query) {
    FilterQueryX fq = TypeChip.filterQuery(query);
    return fq == null ? null : new FilterQuery2(fq.newBuilder().set(parameter.getName(), parameter.getValue()).build());
  }

  /** Removes the parameter from a filter search; null for other queries. */
  @Override
  public Query transformAvailable(Query query) {
    FilterQueryX fq = TypeChip.filterQuery(query);
    return fq == null ? null : new FilterQuery2(fq.newBuilder().remove(parameter.getName()).build());
  }

  /** The parameter as "name=value". */
  @Override
  public String toQueryString() {
    return parameter.getName() + "=" + parameter.getValue();
  }
}
