package app.snippet.views;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import utils.ViewGroupUtils;

/**
 * A snippet view for landing page snippets.
 *
 * @see LandingPageSnippet
 */
public class LandingPageSnippetView extends SnippetView {

  @Nullable
  public final TextView teaser;

  /**
   * A constructor which takes the root view as its only parameter.
   *
   * @param rootView the root view.
   */
  public LandingPageSnippetView(@NonNull ConstraintLayout rootView) {
    super(rootView);

    teaser = rootView.findViewById(R.id.text_teaser);
  }

  /**
   * Sets every information on the UI for which the {@link LandingPageSnippet} object holds a value.
   *
   * @param snippet the {@link LandingPageSnippet}.
   */
  @Override
  public void handle(@NonNull LandingPageSnippet snippet) {
    super.handle(snippet);

    if (teaser != null) {
      // Reset to three lines on every bind, because refreshEllipsis lowers the count and it would
      // otherwise carry over.
      teaser.setMaxLines(3);
    }

    bindText(teaser, snippet.getTeaserText());
  }

  @Override
  public boolean accepts(OoiSnippet snippet) {
    // Returns false for every snippet.
    return false;
  }

  @Override
  public void refreshEllipsis() {
    super.refreshEllipsis();

    if (teaser != null) {
      if (ViewGroupUtils.checkOverflow(teaser, container)) {
        // Drops one line per overflow and never goes below one: 3 becomes 2, then 1, and stays at
        // 1.
        int maxLines = teaser.getMaxLines() - 1;
        if (maxLines > 0) {
          teaser.setMaxLines(maxLines);
          adjustText(teaser, 0);
        }
      }
    }
  }
}
