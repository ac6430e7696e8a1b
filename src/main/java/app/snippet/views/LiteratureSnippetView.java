package app.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;

import utils.ViewGroupUtils;

/**
 * A snippet view for literature (book) snippets.
 *
 * @see LiteratureSnippet
 */
public class LiteratureSnippetView extends SnippetView {

  @Nullable
  public final TextView category;
  @Nullable
  public final TextView region;
  @Nullable
  public final TextView separator;
  @Nullable
  public final TextView isbn;
  @Nullable
  public final TextView price;

  /**
   * A constructor which takes the root view as its only parameter.
   *
   * @param rootView the root view.
   */
  public LiteratureSnippetView(@NonNull ConstraintLayout rootView) {
    super(rootView);

    // Searched only inside rootView, unlike the track view, which looks these up from the
    // hierarchy's root.
    category = rootView.findViewById(R.id.text_category);
    separator = rootView.findViewById(R.id.text_separator);
    region = rootView.findViewById(R.id.text_region);

    isbn = rootView.findViewById(R.id.text_ISBN);
    price = rootView.findViewById(R.id.text_price);
  }

  /**
   * Sets every information on the UI for which the {@link LiteratureSnippet} object holds a value.
   *
   * @param snippet the {@link LiteratureSnippet}.
   */
  @Override
  public void handle(@NonNull LiteratureSnippet snippet) {
    super.handle(snippet);

    // The premium label is added only for snippets carrying Label.PREMIUM.
    if (snippet.hasLabel(Label.PREMIUM)) {
      addLabel(
          context, context.getString(com.zendelix.navigation.R.string.premium),
          ContextCompat.getColor(context, R.color.oa_premium_gold),
          ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_black)
      );
    }

    // Setup the category and region value.
    setCategoryAndRegion(category, separator, region, snippet);

    // Setup the ISBN value.
    String isbnString = snippet.getIsbn();
    // With no ISBN the view is hidden. Otherwise the ISBN is filled into the snippet_isbn
    // template. A layout without the ISBN view skips both.
    if (isbnString != null && isbn != null) {
      isbn.setVisibility(View.VISIBLE);
      isbn.setText(template(com.zendelix.navigation.R.string.snippet_isbn)
          .with(snippet.getIsbn())
          .build());
    } else if (isbn != null) {
      isbn.setVisibility(View.GONE);
    }

    // Setup the price info value.
    bindPriceInfo(price, snippet.getPriceInfo());
  }

  /**
   * Checks the ISBN and price views for overflow against container. The results are not used here.
   */
  @Override
  public void refreshEllipsis() {
    super.refreshEllipsis();

    if (isbn != null) {
      ViewGroupUtils.checkOverflow(isbn, container);
    }

    if (price != null) {
      ViewGroupUtils.checkOverflow(price, container);
    }
  }
}
