/*
 * A floating action button with the system download icon. It can pulse by scaling itself between
 * 100% and 115%. startHighlight and stopHighlight share the one animator field, and detaching from
 * the window stops the pulse.
 */
package widgets;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/** The floating "download" button; it can pulse to draw attention to itself. */
public class DownloadFab extends FloatingActionButton {
    @Nullable
    private ObjectAnimator highlight;

    public DownloadFab(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setImageResource(android.R.drawable.stat_sys_download);
    }

    public void startHighlight() {
        // Calling start twice keeps the running animator rather than stacking a second one.
        if (highlight != null) return;
        highlight = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(SCALE_X, 1f, 1.15f), PropertyValuesHolder.ofFloat(SCALE_Y, 1f, 1.15f));
        // Each half-cycle takes 600 ms. With REVERSE and INFINITE the button grows, shrinks back
        // and repeats until cancelled.
        highlight.setDuration(600);
        highlight.setRepeatCount(ValueAnimator.INFINITE);
        highlight.setRepeatMode(ValueAnimator.REVERSE);
        highlight.start();
    }

    public void stopHighlight() {
        if (highlight == null) return;
        highlight.cancel();
        highlight = null;
        // cancel leaves the scale wherever the animation stopped, so the button is put back to
        // full size here.
        setScaleX(1f);
        setScaleY(1f);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopHighlight();
        super.onDetachedFromWindow();
    }
}
