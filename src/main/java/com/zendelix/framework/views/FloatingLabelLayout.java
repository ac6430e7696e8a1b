package com.zendelix.framework.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/** A text field whose hint floats above the text (Material text input layout with counter). */
public class FloatingLabelLayout extends TextInputLayout {
    public FloatingLabelLayout(Context context) { super(context); }

    public FloatingLabelLayout(Context context, AttributeSet attrs) { super(context, attrs); }
}
