/*
 * Files become content URIs from the FileProvider, and each builder wraps an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent in a chooser with a read grant on those URIs. Any file the provider
 * cannot map makes the builder return null instead of an intent.
 */
package com.zendelix.showcase;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Share intents for files, through the app's file provider ("<package>.fileprovider"). */
public final class ShareIntents {
    private ShareIntents() { }

    @Nullable
    private static Uri uri(Context context, File file) {
        try {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths, and that case becomes null here.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    public static Intent createFileIntent(Context context, File file, @Nullable String mimeType, String title) {
        // With no subject and no ClipData, the file travels only in EXTRA_STREAM.
        return createFileIntentWithOptions(context, file, mimeType, title, null, Boolean.FALSE);
    }

    /** A chooser sharing one file; subject goes into EXTRA_SUBJECT; asStream adds it as a stream too. */
    @Nullable
    public static Intent createFileIntentWithOptions(Context context, File file, @Nullable String mimeType, String title,
                                                     @Nullable String subject, Boolean asStream) {
        Uri uri = uri(context, file);
        if (uri == null) return null;
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mimeType != null ? mimeType : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (Boolean.TRUE.equals(asStream)) intent.setClipData(ClipData.newRawUri(file.getName(), uri));
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        return Intent.createChooser(intent, title);
    }

    @Nullable
    public static Intent createMultipleFilesIntent(Context context, List<File> files, String title) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            Uri uri = uri(context, file);
            // One unmappable file drops the whole share, so callers never get a partial list.
            if (uri == null) return null;
            uris.add(uri);
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, title);
    }
}
