/*
 * Holds a drawable resource id and a message for an empty list. Values are set on a Builder and
 * copied by build(). Fields never set stay 0 and null.
 */
package views;

import androidx.annotation.DrawableRes;

/** What an empty list shows: an image and a message. */
public final class EmptyState {
    private final int mImage;
    private final String mMessage;

    /**
     * Copies the builder's values at build time, so later builder calls do not change an
     * EmptyState that already exists.
     */
    private EmptyState(Builder builder) {
        mImage = builder.mImage;
        mMessage = builder.mMessage;
    }

    public static Builder builder() {
        return new Builder();
    }

    @DrawableRes
    public int getImage() {
        return mImage;
    }

    public String getMessage() {
        return mMessage;
    }

    public static final class Builder {
        private int mImage;
        private String mMessage;

        public Builder image(@DrawableRes int image) {
            mImage = image;
            return this;
        }

        public Builder message(String message) {
            mMessage = message;
            return this;
        }

        public EmptyState build() {
            return new EmptyState(this);
        }
    }
}
