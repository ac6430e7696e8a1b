package app.ui;

/** How search results may be shown. */
public class SearchViewMode {
    public enum Mode { MAP, LIST }
}
