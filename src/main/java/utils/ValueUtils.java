package utils;

/** Reads loosely typed settings values as flags. */
public final class ValueUtils {
    private ValueUtils() {
    }

    /** Booleans as they are, numbers when not 0, texts "true"; any other present value is true. */
    public static boolean isTrue(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value instanceof CharSequence) return Boolean.parseBoolean(value.toString().trim());
        return true;
    }
}
