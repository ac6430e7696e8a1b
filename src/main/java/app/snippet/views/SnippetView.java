package app.snippet.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;

import java.text.NumberFormat;
import java.util.Currency;

import app.dates.DateFormatter;
import vc.StringTemplate;

/**
 * Binds a content snippet to a list row: title, labels, category and region. Subclasses add the
 * fields of their content type.
 */
public abstract class SnippetView {

    @NonNull public final ConstraintLayout container;
    @NonNull public final Context context;
    @NonNull public final DateFormatter formatter;
    @Nullable public final TextView title;
    /** A part of the row that is hidden when the row gets too crowded. */
    @Nullable public View collapsibleView;
    @Nullable private LinearLayout mLabels;

    public SnippetView(@NonNull ConstraintLayout rootView) {
        container = rootView;
        context = rootView.getContext();
        formatter = new DateFormatter(context);
        title = rootView.findViewById(R.id.title);
    }

    /** Whether this view shows snippets like [snippet] in its own way. */
    public boolean accepts(OoiSnippet snippet) {
        return true;
    }

    public void handle(@NonNull LandingPageSnippet snippet) { bindCommon(snippet); }

    public void handle(@NonNull LiteratureSnippet snippet) { bindCommon(snippet); }

    public void handle(@NonNull TrackSnippet snippet) { bindCommon(snippet); }

    private void bindCommon(OoiSnippet snippet) {
        if (mLabels != null) mLabels.removeAllViews();
        bindText(title, snippet.getTitle());
        if (title != null) title.setMaxLines(2);
    }

    /** Shortens the texts once the row is laid out; the title gets one line less when it overflows. */
    public void refreshEllipsis() {
        if (title != null && title.getLineCount() > title.getMaxLines()) adjustText(title, title.getMaxLines() - 1);
    }

    /** Shows [text] in [view], hiding the view when there is none. */
    public void bindText(@Nullable TextView view, @Nullable CharSequence text) {
        if (view == null) return;
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** Limits [view] to [maxLines] lines with an ellipsis at the end (0 keeps its line limit). */
    public void adjustText(@NonNull TextView view, int maxLines) {
        if (maxLines > 0) view.setMaxLines(maxLines);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /** Adds a small coloured label (such as "PREMIUM") to the row. */
    public void addLabel(Context context, String text, int backgroundColor, int textColor) {
        if (mLabels == null) {
            mLabels = new LinearLayout(context);
            container.addView(mLabels);
        }
        int padding = Math.round(4 * context.getResources().getDisplayMetrics().density);
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(textColor);
        label.setPadding(padding, 0, padding, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(padding);
        label.setBackground(background);
        mLabels.addView(label);
    }

    /** "Category · Region": the separator shows only when both are known. */
    public void setCategoryAndRegion(@Nullable TextView category, @Nullable TextView separator,
                                     @Nullable TextView region, OoiSnippet snippet) {
        String categoryTitle = snippet.getCategory() != null ? snippet.getCategory().getTitle() : null;
        String regionTitle = snippet.getPrimaryRegion() != null ? snippet.getPrimaryRegion().getTitle() : null;
        bindText(category, categoryTitle);
        bindText(region, regionTitle);
        if (separator != null) {
            separator.setVisibility(!TextUtils.isEmpty(categoryTitle) && !TextUtils.isEmpty(regionTitle) ? View.VISIBLE : View.GONE);
        }
    }

    /** The price in its currency, e.g. "€ 12.90"; hidden without a price. */
    public void bindPriceInfo(@Nullable TextView view, @Nullable LiteratureSnippet.PriceInfo priceInfo) {
        if (priceInfo == null || priceInfo.getPrice() == null) {
            bindText(view, null);
            return;
        }
        NumberFormat format = NumberFormat.getCurrencyInstance();
        if (priceInfo.getCurrency() != null) {
            try {
                format.setCurrency(Currency.getInstance(priceInfo.getCurrency()));
            } catch (IllegalArgumentException e) {
                // unknown currency code: the locale's currency is shown
            }
        }
        bindText(view, format.format(priceInfo.getPrice()));
    }

    /** A text of [resId] with placeholders to fill. */
    public StringTemplate template(@StringRes int resId) {
        return StringTemplate.of(context, resId);
    }
}
