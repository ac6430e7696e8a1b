package detail;

import androidx.annotation.Nullable;

import navigation.Screens;

/** Actions started from a detail or map screen. */
public final class DetailAction {
    private DetailAction() {
    }

    /** The paid feature a paywall is shown for; null for the general pro offer. */
    public static final class Target {
        @Nullable private final Screens.Target mTarget;

        public Target(@Nullable Screens.Target target) {
            mTarget = target;
        }

        @Nullable
        public Screens.Target getTarget() {
            return mTarget;
        }
    }
}
