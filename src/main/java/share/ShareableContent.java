package share;

import android.view.View;

import androidx.core.util.Pair;

import java.util.List;

/** Content whose views take part in the shared-element transition to the screen it opens. */
public final class ShareableContent {
    private ShareableContent() {
    }

    public interface ShareableItem {
        /** The views to animate, each with its transition name; extras say what is being opened. */
        List<Pair<View, String>> getSharedElements(Object... extras);
    }
}
