package core;

/** Debug-settings action that crashes the app on purpose, to test crash reporting. */
public final class DebugCrasher {
    private DebugCrasher() {
    }

    public static void crash() {
        throw new RuntimeException("Test crash requested from the debug settings");
    }
}
