package modules;

import appnavigation.NavSection;

/** Modules that can be opened directly, e.g. from a notification; each lives in a menu section. */
public enum ModuleId {
    TRACK_RECORDER(NavSection.TRACK_RECORDER);

    public final NavSection section;

    ModuleId(NavSection section) {
        this.section = section;
    }
}
