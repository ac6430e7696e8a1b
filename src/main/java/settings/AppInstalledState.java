package settings;

/** First start after a fresh install. */
public class AppInstalledState extends AppVersionState {
    public AppInstalledState(long versionCode) {
        super(versionCode);
    }
}
