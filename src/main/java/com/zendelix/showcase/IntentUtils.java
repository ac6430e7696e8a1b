package com.zendelix.showcase;

import android.content.Intent;

/** Intent helpers for picking content. */
public final class IntentUtils {
    private IntentUtils() { }

    /** A chooser for GET_CONTENT of the mime type, titled with the given title. */
    public static Intent createGetContentIntent(String title, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(intent, title);
    }
}
