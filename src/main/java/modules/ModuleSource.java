package modules;

import android.content.Context;
import android.content.res.Configuration;

/** Where a module was opened from, for the requests it sends on: phone or tablet layout. */
public enum ModuleSource {
    PHONE, TABLET;

    public static ModuleSource forContext(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? TABLET : PHONE;
    }
}
