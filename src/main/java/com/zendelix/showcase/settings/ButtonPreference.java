package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/** A preference shown as a button: a click on it goes to the button click listener, without one to the preference's. */
public class ButtonPreference extends Preference {
    @Nullable private View.OnClickListener mOnClickListener;

    public ButtonPreference(Context context) { this(context, null); }

    public ButtonPreference(Context context, @Nullable AttributeSet attrs) { super(context, attrs); }

    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        mOnClickListener = listener;
        notifyChanged();
    }

    public void setOnButtonClickListener(@Nullable View.OnClickListener listener) { setOnClickListener(listener); }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        if (mOnClickListener == null) return;
        View button = holder.findViewById(android.R.id.button1);
        View target = button != null ? button : holder.itemView;
        target.setOnClickListener(mOnClickListener);
        target.setClickable(mOnClickListener != null && isEnabled());
    }
}
