package headers;

import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

/** The header above a result list; it can carry one action button (e.g. "show on map"). */
public interface ListHeader {
    /**
     * Shows the action button with [text] and [iconRes], or hides it when [text] is null.
     *
     * @param outlined draw the button as an outlined instead of a filled button
     * @param animate  animate the change of visibility
     */
    void setActionButton(@Nullable String text, @DrawableRes int iconRes, @Nullable View.OnClickListener listener,
                         boolean outlined, boolean animate);
}
