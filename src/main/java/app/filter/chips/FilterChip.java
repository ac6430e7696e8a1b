/*
 * Chip backed by a filter suggestion: an inactive suggestion gives an available chip, and the
 * suggestion's title, color and count become label, color and subtitle. Both transform hooks apply
 * the suggestion to the query through its builder, rewrap the result and keep any adding or
 * removing value, while toQueryString renders the suggestion's parameters.
 */
package app.filter.chips;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.Parameter;

import hg.FilterQuery2;
import query.FilterQueryHolder;
import app.query.Query;
import app.query.RepositoryQueryHolder;

import java.util.Set;

public class FilterChip extends Chip {

  public final FilterSuggestion suggestion;

  public FilterChip(FilterSuggestion suggestion) {
    super(!suggestion.isActive(), suggestion.getTitle(), suggestion.getColor(), suggestion.getCount());

    this.suggestion = suggestion;
  }

  @Override
  public Query transformSelected(Query query) {
    Query result = null;

    // A null query, or a type other than FILTER and REPOSITORY_QUERY, gives null, so the chip does
    // not match it.
    if (query != null && query.getType() == Query.QueryType.FILTER) {
      FilterQueryX fq = ((FilterQueryHolder) query).getFilterQuery();
      Set<String> before = fq.getCategories();

      FilterQueryX afterFilterQuery = fq.newBuilder().apply(suggestion).build();
      Set<String> after = afterFilterQuery.getCategories();
      // For example categories going from {a} to {b} clear activity and activityDifficulties; with
      // no prior categories nothing is cleared.
      if (before != null && !before.equals(after)) {
        // Remove activity filters if the categories changed
        afterFilterQuery = afterFilterQuery.newBuilder().remove("activity").remove("activityDifficulties").build();
      }

      result = new FilterQuery2(afterFilterQuery);
    }

    if (query != null && query.getType() == Query.QueryType.REPOSITORY_QUERY) {
      RepositoryQuery repositoryQuery = ((RepositoryQueryHolder) query).getRepositoryQuery().newBuilder().apply(suggestion).build();
      result = new RepositoryQueryHolder(repositoryQuery);
    }

    // Preserve adding and removing parameters
    if (query != null && result != null) {
      if (query.isAdding()) {
        result.addValue(query.getValue());
      }
      if (query.isRemoving()) {
        result.removeValue(query.getValue());
      }
    }

    return result;
  }

  @Override
  public Query transformAvailable(Query query) {
    return transformSelected(query);
  }

  @Override
  public String toQueryString() {
    StringBuilder sb = new StringBuilder();
    for (Parameter parameter : suggestion.getParameters()) {
      sb.append("&");
      sb.append(parameter.getName());
      sb.append("=");
      sb.append(parameter.getValue());
    }

    // Parameters (type, tour) and (category, 5) give type=tour&category=5 once the leading & is
    // deleted; with no parameters the suggestion's own toString is used.
    if (sb.length() > 0) {
      sb.deleteCharAt(0);
      return sb.toString();
    }

    return suggestion.toString();
  }

  public FilterSuggestion getSuggestion() {
    return suggestion;
  }

}
