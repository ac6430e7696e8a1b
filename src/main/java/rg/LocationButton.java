package rg;

import android.widget.ImageButton;

import mapview.TrackingMode;

/** The map's locate-me button: a click hands the listener a callback that reflects the result on the button. */
public final class LocationButton {
    private LocationButton() {
    }

    public interface Listener {
        void onLocateMe(Callback callback);
    }

    /** Shows on the button whether the camera now follows the location. */
    public static final class Callback {
        private final ImageButton mButton;

        Callback(ImageButton button) {
            mButton = button;
        }

        public void onTrackingModeChanged(TrackingMode mode) {
            mButton.setActivated(mode != TrackingMode.NONE);
        }
    }

    public static void bind(ImageButton button, Listener listener) {
        button.setOnClickListener(v -> listener.onLocateMe(new Callback(button)));
    }
}
