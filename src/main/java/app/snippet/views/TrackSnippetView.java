/*
 * Binds a track snippet to a card and fits it to the available space. The constructor looks up
 * every child view once, and any of them may be absent, so each later use is null-checked. handle
 * fills in the base snippet fields, category and region, the metric values, a "track" label and a
 * start or creation time. refreshEllipsis then runs overflow checks over the same views. The style
 * passed at construction decides only whether tinted icons are attached to the metric views.
 */
package app.snippet.views;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import java.util.Locale;

import vc.StringTemplate;
import location.LocationUtils;
import utils.ViewGroupUtils;

/**
 * A snippet view for track snippets.
 *
 * @see TrackSnippet
 */
public class TrackSnippetView extends SnippetView {

  @Nullable
  public final TextView category;
  @Nullable
  public final TextView region;
  @Nullable
  public final TextView separator;
  @Nullable
  public final PropertyView additionalLabel;
  @Nullable
  public final TextView date;
  @Nullable
  public final TextView recordedOn;
  @Nullable
  public final TextView duration;
  @Nullable
  public final TextView length;
  @Nullable
  public final TextView ascent;
  @Nullable
  public final TextView descent;
  /**
   * Display style chosen by the caller; the value 14 makes handle put gray-tinted icons on the
   * four metric views, and any other value leaves their drawables as the layout defines them.
   */
  public int style;

  /**
   * A constructor which takes the root view and the display style.
   *
   * @param rootView the root view.
   * @param style the display style.
   */
  public TrackSnippetView(@NonNull ConstraintLayout rootView, int style) {
    super(rootView);
    this.style = style;

    // Category, separator and region are searched from getRootView(), the top of the whole view
    // hierarchy, so they are found even outside this snippet's layout; all later views are
    // searched only inside rootView.
    category = rootView.getRootView().findViewById(R.id.text_category);
    separator = rootView.getRootView().findViewById(R.id.text_separator);
    region = rootView.getRootView().findViewById(R.id.text_region);

    duration = rootView.findViewById(R.id.text_duration);
    length = rootView.findViewById(R.id.text_length);
    ascent = rootView.findViewById(R.id.text_ascent);
    descent = rootView.findViewById(R.id.text_descent);
    additionalLabel = rootView.findViewById(R.id.text_additional_label);
    date = rootView.findViewById(R.id.text_date);
    recordedOn = rootView.findViewById(R.id.text_recorded_on_timestamp);
  }

  /**
   * Sets every information on the UI for which the {@link TrackSnippet} object holds a value.
   *
   * @param snippet the {@link TrackSnippet}.
   */
  @Override
  public void handle(@NonNull TrackSnippet snippet) {
    super.handle(snippet);

    setCategoryAndRegion(category, separator, region, snippet);

    // Each present metric and date view is made visible first, so a reused view hidden by an
    // earlier bind shows again; the date view is hidden again further down when no timestamp is
    // found.
    if (date != null) {
      date.setVisibility(View.VISIBLE);
    }
    if (ascent != null) {
      ascent.setVisibility(View.VISIBLE);
    }
    if (descent != null) {
      descent.setVisibility(View.VISIBLE);
    }
    if (duration != null) {
      duration.setVisibility(View.VISIBLE);
    }
    if (length != null) {
      length.setVisibility(View.VISIBLE);
    }

    // Metrics are bound only when all four metric views exist, because the branches below write to
    // each of them without further checks; a layout lacking any one keeps its current metric text.
    if (duration != null && ascent != null && descent != null && length != null) {
      // Style 14 uses tinted icons next to the metric values.
      if (style == 14) {
        // SRC_IN keeps the icon's shape (its alpha) and replaces its colors with the gray, so all
        // four icons share one tint.
        Drawable arrowIfAscent = ContextCompat.getDrawable(context, R.drawable.ic_caret_up);
        arrowIfAscent.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.oa_gray_93), PorterDuff.Mode.SRC_IN));
        ascent.setCompoundDrawablesWithIntrinsicBounds(arrowIfAscent, null, null, null);
        Drawable arrowIfDescent = ContextCompat.getDrawable(context, R.drawable.ic_caret_down);
        arrowIfDescent.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.oa_gray_93), PorterDuff.Mode.SRC_IN));
        descent.setCompoundDrawablesWithIntrinsicBounds(arrowIfDescent, null, null, null);
        Drawable clock = ContextCompat.getDrawable(context, R.drawable.ic_clock_16dp);
        clock.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.oa_gray_93), PorterDuff.Mode.SRC_IN));
        duration.setCompoundDrawablesWithIntrinsicBounds(clock, null, null, null);
        Drawable arrow = ContextCompat.getDrawable(context, R.drawable.ic_arrow_left_right_16dp);
        arrow.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.oa_gray_93), PorterDuff.Mode.SRC_IN));
        length.setCompoundDrawablesWithIntrinsicBounds(arrow, null, null, null);
      }

      Metrics metrics = snippet.getMetrics();

      if (metrics != null) {

        // Setup the duration value and content description.
        Duration durationObject = metrics.getDuration();
        if (durationObject != null) {
          // This local shadows the duration field, which is why the view is reached through
          // this.duration below; the moving time is preferred and the minimal time is used only
          // when moving is null.
          double duration;
          if (durationObject.getMoving() != null) {
            duration = durationObject.getMoving();
          } else {
            duration = durationObject.getMinimal();
          }

          this.duration.setText(DurationText.of(duration).toText());

          this.duration.setContentDescription(context.getString(com.zendelix.navigation.R.string.duration) + " " +
              DurationText.of(duration).toDescription(false));
        } else {
          this.duration.setText(com.zendelix.navigation.R.string.no_value_hyphen);
        }

        // Setup the length value and content description.
        int lengthMeters = metrics.getLength();
        // The content description is built from the text just set, so a screen reader hears the
        // label followed by exactly the formatted length shown.
        length.setText(LengthText.format(lengthMeters));
        length.setContentDescription(context.getString(com.zendelix.navigation.R.string.tacho_total_distance) + " " +
            length.getText());

        // Setup the ascent value and content description.
        Elevation elevationObject = metrics.getElevation();
        // Ascent and descent come from one Elevation object, so both are formatted together or
        // both fall back to a hyphen with an "unknown" description.
        if (elevationObject != null) {
          ascent.setText(ElevationText.format(elevationObject.getAscent()));
          ascent.setContentDescription(context.getString(com.zendelix.navigation.R.string.ascent) + " " +
              ascent.getText());
          descent.setText(ElevationText.format(elevationObject.getDescent()));
          descent.setContentDescription(context.getString(com.zendelix.navigation.R.string.descent) + " " +
              descent.getText());
        } else {
          ascent.setText(com.zendelix.navigation.R.string.no_value_hyphen);
          ascent.setContentDescription(context.getString(com.zendelix.navigation.R.string.ascent) + " " +
              context.getString(com.zendelix.skyline.R.string.unknown));
          descent.setText(com.zendelix.navigation.R.string.no_value_hyphen);
          descent.setContentDescription(context.getString(com.zendelix.navigation.R.string.descent) + " " +
              context.getString(com.zendelix.skyline.R.string.unknown));
        }
      } else {
        // With no metrics at all, each of the four views shows a hyphen and is described as its
        // label plus "unknown".
        duration.setText(com.zendelix.navigation.R.string.no_value_hyphen);
        duration.setContentDescription(context.getString(com.zendelix.navigation.R.string.duration) + " " +
            context.getString(com.zendelix.skyline.R.string.unknown));

        length.setText(com.zendelix.navigation.R.string.no_value_hyphen);
        length.setContentDescription(context.getString(com.zendelix.navigation.R.string.tacho_total_distance) + " " +
            context.getString(com.zendelix.skyline.R.string.unknown));

        ascent.setText(com.zendelix.navigation.R.string.no_value_hyphen);
        ascent.setContentDescription(context.getString(com.zendelix.navigation.R.string.ascent) + " " +
            context.getString(com.zendelix.skyline.R.string.unknown));

        descent.setText(com.zendelix.navigation.R.string.no_value_hyphen);
        descent.setContentDescription(context.getString(com.zendelix.navigation.R.string.descent) + " " +
            context.getString(com.zendelix.skyline.R.string.unknown));
      }
    }

    // A layout with a PropertyView shows the track label there; otherwise the label is added
    // through the base addLabel. The first branch upper-cases with the device's default locale,
    // the fallback with English rules.
    if (additionalLabel != null) {
      additionalLabel.setVisibility(View.VISIBLE);
      additionalLabel.setLabel(
          context.getString(com.zendelix.navigation.R.string.track).toUpperCase(),
          ContextCompat.getColor(context, R.color.oa_gray_57),
          ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white),
          true
      );
    } else {
      addLabel(context, context.getString(com.zendelix.navigation.R.string.track).toUpperCase(Locale.ENGLISH),
          ContextCompat.getColor(context, R.color.oa_gray_57),
          ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white));
    }

    String timestamp = null;
    String timeZone = null;

    // The start time is preferred and brings its own timezone; the meta creation time is used only
    // when there is no start time, and it carries no zone. Without either, timestamp stays null.
    if (snippet.getTimes() != null &&
        snippet.getTimes().getStartTime() != null) {
      timestamp = snippet.getTimes().getStartTime();
      timeZone = snippet.getTimes().getTimezone();
    } else if (snippet.getMeta() != null &&
        snippet.getMeta().getTimestamp() != null) {
      timestamp = snippet.getMeta().getTimestamp().getCreatedAt();
    }

    // This also covers a start time whose times object has no timezone, since only the zone, not
    // the timestamp, is null then.
    if (timeZone == null) {
      // If there is no timezone in the snippet, derive one from the snippet's location.
      timeZone = LocationUtils.getTimezone(snippet.getPoint());
    }

    if (timestamp != null) {

      // The parsed timestamp is rendered in timeZone with numeric date, year and time; the flags
      // are OR-ed into one bit mask.
      String datetimeForTimezone = formatter.parse(timestamp).format(DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
          | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE, timeZone);

      // The plain date view wins when both exist; recordedOn is used only when the layout has no
      // date view, and it wraps the text in the recorded-date template.
      if (date != null) {
        date.setVisibility(View.VISIBLE);
        date.setText(datetimeForTimezone);
      } else if (recordedOn != null) {
        recordedOn.setVisibility(View.VISIBLE);
        recordedOn.setText(StringTemplate.of(context, com.zendelix.navigation.R.string.feedfollow_feed_recorded_date)
            .with(datetimeForTimezone)
            .build());
      }
    } else {
      // Without a timestamp both views are hidden so no stale text from an earlier bind stays
      // visible.
      if (date != null) {
        date.setVisibility(View.GONE);
      }
      if (recordedOn != null) {
        recordedOn.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Runs the base checks, then calls checkOverflow on each present view against container. The
   * boolean result is used only for the additional label: when it overflows, the collapsible view
   * is hidden to give it room.
   */
  @Override
  public void refreshEllipsis() {
    super.refreshEllipsis();

    if (date != null) {
      ViewGroupUtils.checkOverflow(date, container);
    }

    if (ascent != null) {
      ViewGroupUtils.checkOverflow(ascent, container);
    }

    if (descent != null) {
      ViewGroupUtils.checkOverflow(descent, container);
    }

    if (duration != null) {
      ViewGroupUtils.checkOverflow(duration, container);
    }

    if (length != null) {
      ViewGroupUtils.checkOverflow(length, container);
    }

    if (additionalLabel != null) {
      if (ViewGroupUtils.checkOverflow(additionalLabel, container)) {
        View collapsible = collapsibleView;
        if (collapsible != null) {
          collapsible.setVisibility(View.GONE);
        }
      }
    }
  }
}
