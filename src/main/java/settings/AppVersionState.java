package settings;

/** Result of the start-up version check: the app runs the same version as last time. */
public class AppVersionState {
    private final long versionCode;

    public AppVersionState(long versionCode) {
        this.versionCode = versionCode;
    }

    public long getVersionCode() {
        return versionCode;
    }
}
