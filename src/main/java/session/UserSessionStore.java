package session;

import com.zendelix.sdk.objects.ooi.verbose.User;

/** Holds the user currently shown by the UI. */
public final class UserSessionStore {
    private static volatile User sUser;

    private UserSessionStore() {
    }

    public static void setUser(User user) {
        sUser = user;
    }

    public static User getUser() {
        return sUser;
    }
}
