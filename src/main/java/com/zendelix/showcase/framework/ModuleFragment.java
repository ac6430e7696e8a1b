package com.zendelix.showcase.framework;

/**
 * A module made of child sections (lists, pickers) in its own container. Its sub-modules open
 * through {@link #moduleNavigator()}; back presses pop its child stack first.
 */
public abstract class ModuleFragment extends BaseModuleFragment {
    /** True when the screen was already reported through the module arguments, so the module itself stays silent. */
    protected boolean anonymousFlagSet() { return isScreenTracked(); }
}
