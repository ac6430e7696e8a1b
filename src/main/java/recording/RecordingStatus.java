package recording;

/** States of the track recorder. */
public final class RecordingStatus {
    private RecordingStatus() {
    }

    public enum State { STARTED, PAUSED, STOPPED }
}
