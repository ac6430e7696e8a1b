package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

/** A preference category whose title and summary wrap over several lines. */
public class MultilinePreferenceCategory extends PreferenceCategory {
    public MultilinePreferenceCategory(Context context) { this(context, null); }

    public MultilinePreferenceCategory(Context context, @Nullable AttributeSet attrs) { super(context, attrs); }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        for (int id : new int[]{android.R.id.title, android.R.id.summary}) {
            TextView text = (TextView) holder.findViewById(id);
            if (text != null) {
                text.setSingleLine(false);
                text.setMaxLines(Integer.MAX_VALUE);
            }
        }
    }
}
