package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/** A small property label: text on a rounded coloured background. */
public class PropertyView extends AppCompatTextView {

    public PropertyView(Context context) { this(context, null); }

    public PropertyView(Context context, @Nullable AttributeSet attrs) { super(context, attrs); }

    /** Shows the text in textColor on backgroundColor, bold when asked. */
    public void setLabel(CharSequence text, @ColorInt int backgroundColor, @ColorInt int textColor, boolean bold) {
        setText(text);
        setTextColor(textColor);
        setTypeface(getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        setBackground(background);
        int padding = Math.round(4 * getResources().getDisplayMetrics().density);
        setPadding(padding * 2, padding, padding * 2, padding);
    }
}
