package navigation;

import appnavigation.NavSection;

/** Sections another screen can forward to. */
public enum NavTarget {
    SEARCH(NavSection.SEARCH);

    public final NavSection section;

    NavTarget(NavSection section) {
        this.section = section;
    }
}
