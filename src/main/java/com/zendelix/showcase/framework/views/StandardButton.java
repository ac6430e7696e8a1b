package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

/** The app's standard filled button (Material button, no all-caps text). */
public class StandardButton extends MaterialButton {

    public StandardButton(Context context) { this(context, null); }

    public StandardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
    }
}
