package mapview;

/** How the map camera follows the user's location. */
public enum TrackingMode {
    /** The camera does not follow. */
    NONE,
    /** The camera centres on the location, north up. */
    FOLLOW,
    /** Centred and rotated to the direction of movement. */
    FOLLOW_WITH_BEARING,
    /** Centred and rotated to the compass heading. */
    FOLLOW_WITH_HEADING
}
