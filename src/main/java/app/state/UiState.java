package app.state;

/** The activity's chrome as the current fragment should know it: is the navigation bar shown and how big it is. */
public class UiState {
    public final boolean navigationBarVisible;
    public final int navigationBarSize;
    /** The map must keep clear of the navigation bar (it is shown). */
    public final boolean applyInset;
    /** Pixels the navigation bar covers. */
    public final int inset;

    private UiState(Builder builder) {
        navigationBarVisible = builder.mNavigationBarVisible;
        navigationBarSize = builder.mNavigationBarSize;
        applyInset = navigationBarVisible;
        inset = navigationBarVisible ? navigationBarSize : 0;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private boolean mNavigationBarVisible;
        private int mNavigationBarSize;

        public Builder navigationBarVisible(boolean visible) { mNavigationBarVisible = visible; return this; }
        public Builder navigationBarSize(int size) { mNavigationBarSize = size; return this; }
        public UiState build() { return new UiState(this); }
    }
}
