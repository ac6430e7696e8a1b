package rg;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zendelix.navigation.R;

import alert.AlertDialogFragment;

/** Preconditions and dialog handling of the skyline (camera peak finder) feature. */
public final class SkylineSupport {
    private SkylineSupport() {
    }

    /** Enabled in this app, fragment attached, and camera and location permissions granted. */
    public static boolean isSkylineReady(Fragment fragment) {
        Context context = fragment.getContext();
        return context != null && fragment.isAdded()
                && context.getResources().getBoolean(R.bool.skyline__enabled)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The skyline dialogs only inform; any button closes them. */
    public static void handleDialogResult(AlertDialogFragment dialog, int which) {
        String tag = dialog.getTag();
        if (tag != null && tag.startsWith("dialog_skyline") && dialog.isAdded())
            dialog.dismissAllowingStateLoss();
    }
}
