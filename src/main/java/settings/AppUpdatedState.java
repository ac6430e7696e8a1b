/*
 * The version-check result for a start whose stored version code differs from the current one; it
 * carries both codes.
 */
package settings;

/** First start after an update from previousVersionCode. */
public class AppUpdatedState extends AppVersionState {
    /**
     * This can be higher than the current code, since the check only tests the two codes for
     * inequality.
     */
    private final long previousVersionCode;

    public AppUpdatedState(long versionCode, long previousVersionCode) {
        super(versionCode);
        this.previousVersionCode = previousVersionCode;
    }

    public long getPreviousVersionCode() {
        return previousVersionCode;
    }
}
