package fragments;

/** The module kinds a navigator can switch to. */
public enum FragmentType {
    DISCOVER_PAGE,
    COMMUNITY
}
