package com.zendelix.showcase;

import android.content.Context;
import android.content.Intent;

/** Intents around offline downloads. */
public final class DownloadIntents {
    private DownloadIntents() { }

    /** Opens the list of running and finished offline downloads. */
    public static Intent downloadsIntent(Context context) { return Intents.offlineProgressIntent(context); }
}
