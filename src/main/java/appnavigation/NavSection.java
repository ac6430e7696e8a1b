package appnavigation;

/**
 * A top-level section of the app. A menu item belongs to a section when its resource entry name
 * contains the section key (e.g. "navigation_item_track_recorder").
 */
public enum NavSection {
    SEARCH("search"),
    COMMUNITY("community"),
    TRACK_RECORDER("track_recorder"),
    ROUTE_PLANNER("route_planner");

    public final String key;

    NavSection(String key) {
        this.key = key;
    }
}
