package registration;

import android.content.Context;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Prepares the services the registration flow needs (repositories and the stored login session).
 * Runs off the main thread, once per process.
 */
public final class ServiceInitializer {
    private static final AtomicBoolean sDone = new AtomicBoolean();

    private ServiceInitializer() {
    }

    public static void initialize(Context context) {
        if (!sDone.compareAndSet(false, true)) return;
        RepositoryManager.instance(context);
        new OAX(context).communityX().user().getActiveSession();
    }
}
