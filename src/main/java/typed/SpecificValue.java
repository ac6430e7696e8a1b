package typed;

/** A text value read from a typed JSON element; DEFAULT stands for a missing or mistyped one. */
public final class SpecificValue {
    public static final SpecificValue DEFAULT = new SpecificValue("");

    private final String mValue;

    public SpecificValue(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
