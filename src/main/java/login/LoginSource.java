package login;

/** The app section a sign-in was requested from. */
public enum LoginSource {
    COMMUNITY
}
