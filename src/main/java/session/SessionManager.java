package session;

import android.app.Activity;

import com.zendelix.sdk.OAX;
import com.zendelix.showcase.OAApplication;

/** Brings the UI user back in line with the SDK's login session. */
public final class SessionManager {
    private SessionManager() {
    }

    public static void restore(Activity activity) {
        boolean hasSession = new OAX(activity).communityX().user().getActiveSession() != null;
        // A session without a shown user (or the reverse) means the user must be reloaded.
        if (hasSession != (UserSessionStore.getUser() != null))
            OAApplication.refreshUser(activity);
    }
}
