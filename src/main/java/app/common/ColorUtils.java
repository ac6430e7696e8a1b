package app.common;

import android.graphics.Color;

/** Colour helpers for colours given as hex strings. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** Parses "#rrggbb", "rrggbb" or "#aarrggbb"; null when value is null or no colour. */
    public static Integer parseColor(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        String v = value.trim();
        try {
            return Color.parseColor(v.startsWith("#") ? v : "#" + v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** color with its alpha multiplied by factor. */
    public static int adjustAlpha(int color, float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Blends a translucent color onto white, giving an opaque colour. */
    public static int toOpaque(int color) {
        return androidx.core.graphics.ColorUtils.compositeColors(color, Color.WHITE);
    }

    /** "#rrggbb" form of color (alpha dropped). */
    public static String toHexString(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /** WCAG contrast ratio of two colours, from 1 to 21. */
    public static double contrastRatio(int foreground, int background) {
        return androidx.core.graphics.ColorUtils.calculateContrast(foreground,
                androidx.core.graphics.ColorUtils.compositeColors(background, Color.WHITE) | 0xFF000000);
    }
}
