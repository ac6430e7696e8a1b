package overlay;

import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * What the map draws for the content around it: snippets with their markers, segments (tracks
 * and their features) and details, each keyed by its content. Immutable; change it through a
 * Builder.
 */
public final class SnippetOverlays {
    private final Map<OoiSnippet, Object> mSnippets;
    private final Map<Object, Object> mSegments;
    private final Map<Object, Object> mDetails;
    private final int mDebounce;

    private SnippetOverlays(Builder b) {
        mSnippets = Collections.unmodifiableMap(new LinkedHashMap<>(b.mSnippets));
        mSegments = Collections.unmodifiableMap(new LinkedHashMap<>(b.mSegments));
        mDetails = Collections.unmodifiableMap(new LinkedHashMap<>(b.mDetails));
        mDebounce = b.mDebounce;
    }

    public static SnippetOverlays empty() {
        return new Builder().build();
    }

    public SnippetOverlays copy() {
        return newBuilder().build();
    }

    /** The same snippets without segments, details and debounce. */
    public SnippetOverlays reset() {
        Builder b = new Builder();
        b.mSnippets.putAll(mSnippets);
        return b.build();
    }

    public Builder newBuilder() {
        Builder b = new Builder();
        b.mSnippets.putAll(mSnippets);
        b.mSegments.putAll(mSegments);
        b.mDetails.putAll(mDetails);
        b.mDebounce = mDebounce;
        return b;
    }

    public List<OoiSnippet> getSnippets() {
        return new ArrayList<>(mSnippets.keySet());
    }

    /** The marker drawn for each snippet; null means the default marker. */
    public Map<OoiSnippet, Object> getMarkers() {
        return mSnippets;
    }

    public Map<Object, Object> getSegments() {
        return mSegments;
    }

    public Map<Object, Object> getDetails() {
        return mDetails;
    }

    /** Milliseconds the map waits before drawing these overlays, or -1 to draw at once. */
    public int getDebounce() {
        return mDebounce;
    }

    public static final class Builder {
        private final Map<OoiSnippet, Object> mSnippets = new LinkedHashMap<>();
        private final Map<Object, Object> mSegments = new LinkedHashMap<>();
        private final Map<Object, Object> mDetails = new LinkedHashMap<>();
        private int mDebounce = -1;

        /** Drops every snippet except the one with this id (e.g. the selected one), and all segments and details. */
        public Builder clearFor(@Nullable String keepId) {
            for (Iterator<OoiSnippet> it = mSnippets.keySet().iterator(); it.hasNext(); )
                if (!Objects.equals(it.next().getId(), keepId) || keepId == null) it.remove();
            mSegments.clear();
            mDetails.clear();
            return this;
        }

        public Builder clearSnippets() {
            mSnippets.clear();
            return this;
        }

        public Builder setDebounce(int millis) {
            mDebounce = millis;
            return this;
        }

        public Builder addSnippet(OoiSnippet snippet, @Nullable Object marker) {
            mSnippets.put(snippet, marker);
            return this;
        }

        public Builder addSegment(Object key, Object segment) {
            mSegments.put(key, segment);
            return this;
        }

        public Builder addDetail(Object key, Object detail) {
            mDetails.put(key, detail);
            return this;
        }

        public SnippetOverlays build() {
            return new SnippetOverlays(this);
        }
    }
}
