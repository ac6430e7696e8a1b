/*
 * Collects a content module's settings into a Bundle through chained setters and hands out the
 * result with build(). The key constants are public so the receiving side can read the same
 * entries back. A setter that is never called leaves its key absent.
 */
package com.zendelix.showcase.framework;

import android.os.Bundle;

/** Builds the argument bundle of a content module: flags, header, padding and margin (dp). */
public final class ModuleArgs {
    public static final String FLAGS = "module_flags";
    public static final String SHOW_HEADER = "module_show_header";
    public static final String PADDING = "module_padding";
    public static final String MARGIN = "module_margin";

    private final Bundle mArgs = new Bundle();

    private ModuleArgs() { }

    public static ModuleArgs create() { return new ModuleArgs(); }

    public ModuleArgs setFlags(int flags) { mArgs.putInt(FLAGS, flags); return this; }
    public ModuleArgs setShowHeader(boolean show) { mArgs.putBoolean(SHOW_HEADER, show); return this; }
    public ModuleArgs setPadding(int padding) { mArgs.putInt(PADDING, padding); return this; }
    public ModuleArgs setMargin(int margin) { mArgs.putInt(MARGIN, margin); return this; }

    /**
     * Returns a copy, so later setter calls do not change bundles that were already built.
     */
    public Bundle build() { return new Bundle(mArgs); }
}
