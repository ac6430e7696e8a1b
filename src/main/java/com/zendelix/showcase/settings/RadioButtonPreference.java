package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;

/** A preference with a radio button: a click checks it, a checked one cannot be unchecked by a click. */
public class RadioButtonPreference extends CheckBoxPreference {
    public RadioButtonPreference(Context context) { this(context, null); }

    public RadioButtonPreference(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(androidx.preference.R.layout.preference_widget_checkbox);
    }

    @Override
    protected void onClick() {
        if (!isChecked()) super.onClick();
    }
}
