package navigation;

/** What a module's ui config depends on: the window's insets and whether two panes are shown. */
public final class ModuleUiState {
    private final int mTopInset;
    private final int mBottomInset;
    private final boolean mDualPane;

    public ModuleUiState(int topInset, int bottomInset, boolean dualPane) {
        mTopInset = topInset;
        mBottomInset = bottomInset;
        mDualPane = dualPane;
    }

    public int getTopInset() { return mTopInset; }

    public int getBottomInset() { return mBottomInset; }

    public boolean isDualPane() { return mDualPane; }
}
