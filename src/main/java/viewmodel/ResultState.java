package viewmodel;

/** State of a running search. */
public final class ResultState {
    private ResultState() {
    }

    public enum Status { IDLE, BUSY, ERROR }
}
