package com.zendelix.showcase.ixvavio;

/** What the track recorder is doing besides recording. */
public final class IxvaVioMode {
    private IxvaVioMode() { }

    public enum Kind {
        /** Plain recording. */
        RECORDING,
        /** Recording while following a template track. */
        TEMPLATE,
        /** Route guidance along a planned route. */
        NAVIGATION
    }
}
