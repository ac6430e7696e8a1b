package re;

import java.util.Collections;
import java.util.List;

/** The offline map regions saved on the device. */
public final class OfflineMapsState {
    /** One saved region; incomplete while its download has not finished. */
    public static final class Entry {
        private final String mId;
        private final boolean mComplete;

        public Entry(String id, boolean complete) {
            mId = id;
            mComplete = complete;
        }

        public String getId() { return mId; }

        public boolean isComplete() { return mComplete; }
    }

    private final List<Entry> mMaps;

    public OfflineMapsState(List<Entry> maps) {
        mMaps = Collections.unmodifiableList(maps);
    }

    public List<Entry> getMaps() {
        return mMaps;
    }

    public int count(boolean includeIncomplete) {
        int n = 0;
        for (Entry e : mMaps) if (includeIncomplete || e.isComplete()) n++;
        return n;
    }
}
