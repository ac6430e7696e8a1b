package app.detail;

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.HashSet;

/**
 * A set that starts out holding the id of the given detailed object.
 */
public class OoiIdSet
  extends HashSet<String> {
  public final OoiDetailFragment fragment;
  public final OoiDetailed detailed;

  /**
   * detailed must be non-null because its id is added here; fragment is only stored.
   */
  public OoiIdSet(final OoiDetailFragment fragment, final OoiDetailed detailed) {
    super();

    this.fragment = fragment;
    this.detailed = detailed;

    add(detailed.getId());
  }

}
