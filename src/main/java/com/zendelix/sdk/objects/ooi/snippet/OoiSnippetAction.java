package com.zendelix.sdk.objects.ooi.snippet;

/**
 * Visitor over snippets, see {@link OoiSnippet#apply(OoiSnippetAction)}. Every snippet reaches
 * {@link #handle(OoiSnippet)} unless the visitor overrides the handler of its own type.
 */
public interface OoiSnippetAction {

    /** Snippets the visitor has no handler for are skipped. Having no abstract method keeps
     *  Kotlin's {@code snippet.apply { }} the scope function rather than this visitor. */
    default void handle(OoiSnippet snippet) {}

    default void handle(TaskSnippet snippet) {
        handle((OoiSnippet) snippet);
    }

    default void handle(TrackSnippet snippet) {
        handle((OoiSnippet) snippet);
    }

    default void handle(ImageSnippet snippet) {
        handle((OoiSnippet) snippet);
    }

    default void handle(UserSnippet snippet) {
        handle((OoiSnippet) snippet);
    }

    default void handle(FacilitySnippet snippet) {
        handle((OoiSnippet) snippet);
    }

    default void handle(LandingPageSnippet snippet) {
        handle((OoiSnippet) snippet);
    }

    default void handle(LiteratureSnippet snippet) {
        handle((OoiSnippet) snippet);
    }

    default void handle(KnowledgePageSnippet snippet) {
        handle((OoiSnippet) snippet);
    }

    default void handle(OtherSnippet snippet) {
        handle((OoiSnippet) snippet);
    }
}
