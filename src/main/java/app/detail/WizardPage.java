/*
 * Describes one tutorial or popup page as an immutable value: where the page leads, what its
 * button does, and an optional title, arguments and knowledge-page snippet.
 */
package app.detail;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;

import appnavigation.ModuleNavigator;

/** One page of the tutorial wizard or a popup: where it leads and what its button does. */
public class WizardPage {
    /**
     * NONE is what the shorter constructors set.
     */
    public enum Action { NONE, CLOSE, BECOME_PRO, OPEN_SURVEY }

    public static class Item {
        private final ModuleNavigator.Destination mDestination;
        private final Action mAction;
        @Nullable private final String mTitle;
        @Nullable private final Bundle mArgs;
        @Nullable private final KnowledgePageSnippet mSnippet;

        /**
         * The shorter constructors chain down to the full one, using NONE as the action and null
         * for title, arguments and snippet.
         */
        public Item(ModuleNavigator.Destination destination) { this(destination, Action.NONE); }

        public Item(ModuleNavigator.Destination destination, Action action) { this(destination, action, null, null, null); }

        /**
         * Values are stored as passed and never changed afterwards. The Bundle is kept by
         * reference, not copied.
         */
        public Item(ModuleNavigator.Destination destination, Action action, @Nullable String title,
                    @Nullable Bundle args, @Nullable KnowledgePageSnippet snippet) {
            mDestination = destination;
            mAction = action;
            mTitle = title;
            mArgs = args;
            mSnippet = snippet;
        }

        public ModuleNavigator.Destination getDestination() { return mDestination; }
        public Action getAction() { return mAction; }
        @Nullable public String getTitle() { return mTitle; }
        @Nullable public Bundle getArgs() { return mArgs; }
        @Nullable public KnowledgePageSnippet getSnippet() { return mSnippet; }
    }
}
