package transitions;

import android.view.View;

import androidx.core.util.Pair;

import java.util.List;

/** Shared-element transitions between a screen's modules and the screens they open. */
public final class SharedElements {
    private SharedElements() {
    }

    public interface ShareableItem {
        /** The views to animate, each with its transition name; extras say what is being opened. */
        List<Pair<View, String>> sharedElements(Object... extras);
    }
}
