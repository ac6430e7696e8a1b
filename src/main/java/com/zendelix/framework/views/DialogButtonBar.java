/*
 * Builds an end-aligned horizontal row of two platform-styled buttons, cancel first and ok second,
 * labelled with the platform's own strings. Callers attach behaviour through the two setters.
 * Until a listener is set, a tap runs no handler.
 */
package com.zendelix.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/** The button row at the bottom of a dialog: negative (cancel) then positive (close/ok). */
public class DialogButtonBar extends LinearLayout {
    private final Button mNegative;
    private final Button mPositive;

    public DialogButtonBar(Context context) { this(context, null); }

    public DialogButtonBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.END);
        // Passing the buttonBarButtonStyle attribute with null attrs gives each button the
        // platform dialog-button look; the bar's own XML attributes do not reach the buttons.
        mNegative = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        mNegative.setText(android.R.string.cancel);
        mPositive = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        mPositive.setText(android.R.string.ok);
        addView(mNegative);
        addView(mPositive);
    }

    /**
     * Passing null removes the current handler.
     */
    public void setPositiveButtonClickListener(@Nullable View.OnClickListener listener) { mPositive.setOnClickListener(listener); }

    public void setNegativeButtonClickListener(@Nullable View.OnClickListener listener) { mNegative.setOnClickListener(listener); }
}
