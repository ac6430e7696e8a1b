package storage;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;

/** Where the app saves photos for the user: its folder in the shared Pictures directory. */
public final class ImageStorage {
    private ImageStorage() {
    }

    /** The folder, created if asked; null without shared storage or if it cannot be created. */
    @Nullable
    public static File getDirectory(Fragment fragment, boolean create) {
        Context context = fragment.getContext();
        if (context == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), label.toString());
        if (create && !dir.isDirectory() && !dir.mkdirs()) return null;
        return dir;
    }
}
