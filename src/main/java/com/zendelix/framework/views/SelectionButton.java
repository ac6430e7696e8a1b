/*
 * Builds a clickable horizontal row entirely in code. It holds a 24 dp start image, hidden until
 * an icon is set, followed by a column of title and sub text that takes the remaining width. The
 * title comes from android:text in the layout attributes. The sub text shows the selection, falls
 * back to the empty hint when there is none, and is hidden when both are absent. setEmptyHint and
 * setSubText cooperate by checking the sub text's current content.
 */
package com.zendelix.framework.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * A row that opens a picker: start image, the label (from android:text) and the current selection
 * as sub text, or the empty hint when nothing is selected.
 */
public class SelectionButton extends LinearLayout {
    private final ImageView mStartImage;
    private final TextView mTitle;
    private final TextView mSubText;
    @Nullable private CharSequence mEmptyHint;

    public SelectionButton(Context context) { this(context, null); }

    public SelectionButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setFocusable(true);
        mStartImage = new ImageView(context);
        mStartImage.setVisibility(GONE);
        // Converts 24 dp to pixels for the screen density, for example 72 px at density 3. Half of
        // this value is also the gap before the texts.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        addView(mStartImage, new LayoutParams(size, size));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        mTitle = new TextView(context);
        if (attrs != null) {
            // android:text may be a resource reference or a literal. A literal gives 0 here, so
            // the raw attribute string is used instead, which is null when the attribute is
            // absent.
            int textRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            if (textRes != 0) mTitle.setText(textRes);
            else mTitle.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"));
        }
        mSubText = new TextView(context);
        texts.addView(mTitle);
        texts.addView(mSubText);
        // Width 0 with weight 1 lets the texts fill whatever the image leaves.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textParams.setMarginStart(size / 2);
        addView(texts, textParams);
        // No hint exists yet, so this starts the sub text hidden.
        setSubText(null);
    }

    /** Shows the selection; null or empty shows the empty hint instead. */
    public void setSubText(@Nullable CharSequence text) {
        boolean empty = text == null || text.length() == 0;
        mSubText.setText(empty ? mEmptyHint : text);
        // For example, a null text with the hint "None" shows "None", while a null text with no
        // hint hides the row's sub text.
        mSubText.setVisibility(empty && mEmptyHint == null ? GONE : VISIBLE);
    }

    public void setEmptyHint(@Nullable CharSequence hint) {
        mEmptyHint = hint;
        // The sub text is re-rendered only while it shows nothing, so a selection already
        // displayed is kept.
        if (mSubText.getText() == null || mSubText.getText().length() == 0) setSubText(null);
    }

    public void setStartImage(@DrawableRes int drawable) { setIcon(ContextCompat.getDrawable(getContext(), drawable), null); }

    public void setTintedStartImage(Drawable drawable, @ColorInt int color) { setIcon(drawable, color); }

    /** Sets the start image, tinted with color when one is given. */
    public void setIcon(@Nullable Drawable drawable, @Nullable @ColorInt Integer color) {
        if (drawable != null && color != null) {
            // The drawable is mutated before tinting so the tint does not spread to other
            // drawables sharing the same resource state.
            drawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(drawable, color);
        }
        mStartImage.setImageDrawable(drawable);
        mStartImage.setVisibility(drawable != null ? VISIBLE : GONE);
    }
}
