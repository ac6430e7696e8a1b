/*
 * Shows one of several loading layouts by toggling four child views built in the constructor: a
 * progress bar, an alert icon, a message and a reload button. Every setter stores its input and
 * then calls apply(), which recomputes all visibilities from the state, the message text and
 * whether the reload button has a listener, so the setters can be called in any order.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

/** Shows loading progress, an error (icon, message, reload button) or nothing (idle). */
public class LoadingStateView extends LinearLayout {

    /**
     * The reload button can appear only in the three ERRONEOUS states. IDLE hides the whole view,
     * IDLE_MESSAGE and ERRONEOUS_MESSAGE leave out the icon, and ERRONEOUS_ICON leaves out the
     * message.
     */
    public enum State { IDLE, IDLE_MESSAGE, BUSY, ERRONEOUS, ERRONEOUS_ICON, ERRONEOUS_MESSAGE }

    private final ProgressBar mProgress;
    private final ImageView mIcon;
    private final TextView mMessage;
    private final Button mReload;
    private State mState = State.IDLE;

    public LoadingStateView(Context context) { this(context, null); }

    public LoadingStateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mProgress = new ProgressBar(context);
        mIcon = new ImageView(context);
        mIcon.setImageResource(android.R.drawable.ic_dialog_alert);
        mMessage = new TextView(context);
        mMessage.setGravity(Gravity.CENTER);
        mReload = new Button(context);
        mReload.setText(android.R.string.ok);
        addView(mProgress);
        addView(mIcon);
        addView(mMessage);
        addView(mReload);
        // Without this call the view would start with all four children visible even though the
        // state is IDLE.
        apply();
    }

    public State getState() { return mState; }

    public void setState(State state) {
        mState = state;
        apply();
    }

    public CharSequence getMessage() { return mMessage.getText(); }

    public void setMessage(@Nullable CharSequence message) {
        mMessage.setText(message);
        apply();
    }

    public void setOnReloadClickListener(@Nullable View.OnClickListener listener) {
        mReload.setOnClickListener(listener);
        apply();
    }

    private void apply() {
        boolean error = mState == State.ERRONEOUS || mState == State.ERRONEOUS_ICON || mState == State.ERRONEOUS_MESSAGE;
        boolean showsMessage = mState == State.IDLE_MESSAGE || mState == State.ERRONEOUS || mState == State.ERRONEOUS_MESSAGE;
        mProgress.setVisibility(mState == State.BUSY ? VISIBLE : GONE);
        mIcon.setVisibility(mState == State.ERRONEOUS || mState == State.ERRONEOUS_ICON ? VISIBLE : GONE);
        // An empty message stays hidden, so ERRONEOUS without text shows just the icon and the
        // reload button.
        mMessage.setVisibility(showsMessage && mMessage.length() > 0 ? VISIBLE : GONE);
        mReload.setVisibility(error && mReload.hasOnClickListeners() ? VISIBLE : GONE);
        setVisibility(mState == State.IDLE ? GONE : VISIBLE);
    }
}
