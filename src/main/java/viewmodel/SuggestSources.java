package viewmodel;

/** Where search suggestions come from. */
public final class SuggestSources {
    private SuggestSources() {
    }

    public enum Source {
        /** The typed text itself, as a search. */
        DIRECT_TEXT,
        /** Earlier searches. */
        RECENT,
        /** The content search service. */
        API,
        /** Typed coordinates, and the entry that lets the user enter them. */
        COORDINATE_PICKER
    }
}
