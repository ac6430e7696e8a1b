/*
 * A horizontal LinearLayout whose only child is a MaterialButton, aligned to the end and
 * vertically centered. setActionButton reconfigures the button on each call, shows it when text is
 * non-null and sets it GONE when text is null, optionally with a fade.
 */
package snippets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;

import headers.ListHeader;

/** Header row of a snippet list, with an optional action button at its end. */
public class SnippetListHeader extends LinearLayout implements ListHeader {
    private final MaterialButton actionButton;

    public SnippetListHeader(Context context) {
        super(context);
        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        actionButton = new MaterialButton(context);
        // Hidden until setActionButton is called with text.
        actionButton.setVisibility(GONE);
        addView(actionButton);
    }

    @Override
    public void setActionButton(@Nullable String text, int iconRes, @Nullable View.OnClickListener listener,
                                boolean outlined, boolean animate) {
        int visibility = text != null ? VISIBLE : GONE;
        actionButton.setText(text);
        // 0 means no icon and clears any icon set before.
        if (iconRes != 0) actionButton.setIconResource(iconRes);
        else actionButton.setIcon(null);
        actionButton.setOnClickListener(listener);
        // An outline one density unit wide, rounded to whole pixels; density 2.75 gives a 3 px
        // stroke, and 0 removes the stroke.
        actionButton.setStrokeWidth(outlined ? Math.round(getResources().getDisplayMetrics().density) : 0);
        // Fades only when the visibility actually changes; in every other case it is set at once.
        if (animate && visibility != actionButton.getVisibility()) {
            actionButton.setAlpha(text != null ? 0f : 1f);
            // Made visible even when hiding, so the fade-out can be seen; the end action then
            // applies the final GONE or VISIBLE.
            actionButton.setVisibility(VISIBLE);
            actionButton.animate().alpha(text != null ? 1f : 0f)
                    .withEndAction(() -> actionButton.setVisibility(visibility)).start();
        } else {
            actionButton.setVisibility(visibility);
        }
    }
}
