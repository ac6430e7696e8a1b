/*
 * Builds the chip list for a query from the pager's filter suggestions and the query's search
 * types. buildChips unwraps the filter query from either supported query holder and passes it to
 * buildSuggestionChips. That method turns types into selected type chips and suggestions into
 * filter chips, attaches the filter chips as children of each type chip, sorts the selected chips
 * and appends the available ones. The result is then pruned to chips that still produce a query,
 * with typeLabel supplying type chip labels and ChipComparator the order.
 */
package app.filter.chips;

import android.content.Context;

import com.zendelix.navigation.R;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.search.SearchQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.paging.Pager;

import query.FilterQueryHolder;
import app.query.Query;
import app.query.RepositoryQueryHolder;
import app.pager.PagerData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChipBuilder {

  /**
   * Only FILTER and REPOSITORY_QUERY yield chips; other types return an empty list. Without a pager
   * (a list loaded in one request) there are no filter suggestions, only the type chips.
   */
  public static List<Chip> buildChips(Context context, Query query, PagerData<OoiSnippet> pagerData, boolean withoutTypeFilter) {
    List<Chip> result = new ArrayList<>();
    switch (query.getType()) {
      case FILTER:
        // Casts by query type, so a FILTER query that is not a FilterQueryHolder throws
        // ClassCastException here.
        FilterQueryX fq = ((FilterQueryHolder) query).getFilterQuery();
        Pager<OoiSnippet> fqPager = pagerData.getPager();
        List<Chip> filterChips = ChipBuilder.buildSuggestionChips(context,
                fqPager, fq,
                fqPager != null ? fqPager.getFilterSuggestions() : null,
                withoutTypeFilter);
        result.addAll(filterChips);
        break;

      case REPOSITORY_QUERY:
        // A repository query carries its filter query in mFilterQuery, which supplies the types
        // and the sort order.
        RepositoryQuery rq = ((RepositoryQueryHolder) query).getRepositoryQuery();
        Pager<OoiSnippet> rqPager = pagerData.getPager();
        List<Chip> repositoryChips = ChipBuilder.buildSuggestionChips(context,
                rqPager,
                rq.mFilterQuery,
                rqPager != null ? rqPager.getFilterSuggestions() : null,
                withoutTypeFilter);
        result.addAll(repositoryChips);
        break;

      default:
        break;
    }

    // Remove all chips that do not match the query
    for (Iterator<Chip> it = result.iterator(); it.hasNext(); ) {
      // matches runs the chip's own transform against the query, so chips whose transform returns
      // null are dropped here.
      if (!it.next().matches(query)) {
        it.remove();
      }
    }

    return result;
  }

  public static List<Chip> buildSuggestionChips(Context context, Pager<OoiSnippet> pager, FilterQueryX filterQuery, List<FilterSuggestion> filterSuggestions,
          boolean withoutTypeFilter) {
    List<Chip> result = new ArrayList<>();

    List<Chip> typeChips = new ArrayList<>();
    Set<SearchType> types = filterQuery.getTypes();
    // One type chip per type, each created selected (available false), and none at all when
    // withoutTypeFilter is set.
    if (types != null && !withoutTypeFilter) {
      for (SearchType type : types) {
        String label = typeLabel(context, type);
        if (label != null) {
          typeChips.add(new TypeChip(false, type, label));
        }
      }
    }

    List<Chip> sortingChips = new ArrayList<>();
    List<Chip> availableChips = new ArrayList<>();
    List<Chip> children = new ArrayList<>();

    // Build chips from the filter suggestions
    if (filterSuggestions != null) {
      for (FilterSuggestion filterSuggestion : filterSuggestions) {
        // Only the last branch makes a chip. Unknown-type suggestions are dropped only while
        // inactive, but single bounding box or region suggestions are dropped whether active or
        // not.
        if (!filterSuggestion.isActive()
                && filterSuggestion.getParameters().size() == 1
                && "type".equals(filterSuggestion.getParameters().get(0).getName())
                && SearchType.from(filterSuggestion.getParameters().get(0).getValue()) == null) {
          // Inactive type suggestions of unknown types without chip

        } else if (filterSuggestion.getParameters().size() == 1
                && SearchQuery.ParameterName.BOUNDING_BOX.getRawValue().equals(filterSuggestion.getParameters().get(0).getName())) {
          // Bounding box without chip

        } else if (filterSuggestion.getParameters().size() == 1
                && SearchQuery.ParameterName.REGIONS.getRawValue().equals(filterSuggestion.getParameters().get(0).getName())) {
          // Regions without chip

        } else {
          Chip chip = new FilterChip(filterSuggestion);
          // A FilterChip is available when its suggestion is inactive; active ones are sorted
          // together with the type chips, inactive ones go to the end unsorted.
          if (chip.isAvailable()) {
            availableChips.add(chip);
          } else {
            sortingChips.add(chip);
          }

          // Bounding box, region and language chips do not become children of the type chips
          if (filterSuggestion.getParameters().size() == 1) {
            Parameter parameter = filterSuggestion.getParameters().get(0);
            if (SearchQuery.ParameterName.BOUNDING_BOX.getRawValue().equals(parameter.getName())
                    || SearchQuery.ParameterName.REGIONS.getRawValue().equals(parameter.getName())
                    || SearchQuery.ParameterName.FULLY_TRANSLATED_LANGUAGES.getRawValue().equals(parameter.getName())) {
              // The chip is already in its list, so it is still shown; it just does not become a
              // child.
              continue;
            }
          }

          // Children hold both selected and available filter chips.
          children.add(chip);
        }
      }
    }

    // Add all filters as children of each type chip
    for (Chip chip : typeChips) {
      // Each type chip copies the same children, so removing or deselecting any type chip removes
      // all of them from the adapter.
      chip.addChildren(children);
    }

    // Type chips go first so that, since Collections.sort is stable, they stay ahead of filter
    // chips with the same sort key.
    sortingChips.addAll(0, typeChips);

    Collections.sort(sortingChips, new ChipComparator(filterQuery));

    result.addAll(sortingChips);
    // Available chips follow in the order the suggestions arrived.
    result.addAll(availableChips);

    return result;
  }

  /**
   * Types not mapped below fall back to the enum constant name.
   */
  public static String typeLabel(Context context, SearchType type) {
    switch (type) {
      case CHALLENGE:
        return context.getString(R.string.challenges);
      case CONDITION:
        return context.getString(R.string.currentConditions);
      case EVENT:
        return context.getString(R.string.events);
      case FACILITY:
        return context.getString(R.string.facilityLocation);
      case GASTRONOMY:
        return context.getString(R.string.poi_EatAndDrink);
      case HUT:
        return context.getString(R.string.huts);
      case ORGANIZATION:
        return context.getString(R.string.partners);
      case GUIDE:
        return context.getString(R.string.guide);
      case BASKET:
        return context.getString(R.string.lists);
      case LITERATURE:
        return context.getString(R.string.literatures);
      case LODGING:
        return context.getString(R.string.lodgings);
      case OFFER:
        return context.getString(R.string.offers);
      case POI:
        return context.getString(R.string.pois);
      case REGION:
        return context.getString(R.string.regions);
      case SKIRESORT:
        return context.getString(R.string.skiresorts);
      case SOCIAL_GROUP:
        return context.getString(R.string.socialgroups);
      case STORY:
        return context.getString(R.string.stories);
      case TASK:
        return context.getString(R.string.tasks);
      case TOUR:
        return context.getString(R.string.tours);
      case USER:
        return context.getString(R.string.authors);
      case WEBCAM:
        return context.getString(R.string.webcams);
    }

    return type.name();
  }

  /**
   * Selected chips sort before available ones, and two available chips compare equal. Two selected
   * chips are ordered by the earliest position any of their parameter names holds in the query's
   * parameter keys; a type chip counts as the type parameter, and names absent from the keys rank
   * last with Integer.MAX_VALUE. For example, with keys type, category, sortBy, a type chip (0)
   * precedes a category chip (1), which precedes a chip with no listed name.
   */
  public static class ChipComparator implements Comparator<Chip> {
    public final GetQuery query;

    public ChipComparator(GetQuery query) {
      this.query = query;
    }

    @Override
    public int compare(Chip o1, Chip o2) {
      List<String> names1 = new ArrayList<>();
      List<String> names2 = new ArrayList<>();

      if (o1 instanceof FilterChip) {
        FilterChip fc1 = (FilterChip) o1;
        for (Parameter parameter : fc1.getSuggestion().getParameters()) {
          names1.add(parameter.getName());
        }
      } else if (o1 instanceof TypeChip) {
        names1.add(SearchQuery.ParameterName.TYPE.getRawValue());
      }

      if (o2 instanceof FilterChip) {
        FilterChip fc2 = (FilterChip) o2;
        for (Parameter parameter : fc2.getSuggestion().getParameters()) {
          names2.add(parameter.getName());
        }
      } else if (o2 instanceof TypeChip) {
        names2.add(SearchQuery.ParameterName.TYPE.getRawValue());
      }

      if (!o1.isAvailable() && !o2.isAvailable()) {
        // Copied into a list to get indexes in the key set's iteration order.
        List<String> keys = new ArrayList<>(query.getParameters().keySet());
        int index1 = Integer.MAX_VALUE;
        int index2 = Integer.MAX_VALUE;

        for (String name : names1) {
          int position = keys.indexOf(name);
          if (position != -1) {
            index1 = Math.min(index1, position);
          }
        }

        for (String name : names2) {
          int position = keys.indexOf(name);
          if (position != -1) {
            index2 = Math.min(index2, position);
          }
        }

        return Integer.compare(index1, index2);
      } else if (!o1.isAvailable() && o2.isAvailable()) {
        return -1;
      } else if (o1.isAvailable() && !o2.isAvailable()) {
        return 1;
      } else {
        return 0;
      }
    }
  }
}
