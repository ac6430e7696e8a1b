package validation;

import android.util.Patterns;
import android.webkit.URLUtil;

/** Checks page titles: a real title is not blank and not just an address. */
public final class TextValidator {
    private TextValidator() {
    }

    public static boolean isValid(String text) {
        if (text == null || text.trim().isEmpty()) return false;
        String t = text.trim();
        return !URLUtil.isNetworkUrl(t) && !Patterns.WEB_URL.matcher(t).matches();
    }
}
