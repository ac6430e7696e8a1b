package re;

/** The map camera's rotation in degrees clockwise from north. */
public final class CameraBearing {
    private final float mDegrees;

    public CameraBearing(float degrees) {
        mDegrees = degrees;
    }

    public float getDegrees() {
        return mDegrees;
    }
}
