/*
 * Visitor interface: each detailed class's apply(action) calls action.handle(this), and the
 * compile-time type of this picks the matching overload below, so callers branch on the concrete
 * type without instanceof checks.
 */
package com.zendelix.sdk.objects.ooi.verbose;

/**
 * Visitor over detailed objects, see {@link OoiDetailed#apply(OoiDetailedAction)}: one handler
 * per detailed type.
 */
public interface OoiDetailedAction {

    /**
     * There are no default methods, so adding an overload here makes every implementation supply a
     * handler for the new type; each new detailed class needs both an overload here and an apply
     * that calls it.
     */
    void handle(Document document);

    void handle(Image image);

    void handle(Tour tour);

    void handle(Track track);

    void handle(Poi poi);

    void handle(Webcam webcam);

    void handle(Gastronomy gastronomy);

    void handle(Region region);

    void handle(AvalancheReport avalancheReport);

    void handle(AccessibilityReport accessibilityReport);

    void handle(Comment comment);

    void handle(Condition condition);

    void handle(Event event);

    void handle(Lodging lodging);

    void handle(Offer offer);

    void handle(Story story);

    void handle(SkiResort skiResort);

    void handle(Literature literature);

    void handle(Basket basket);

    void handle(Hut hut);

    void handle(User user);

    void handle(Guide guide);

    void handle(CustomPage customPage);

    void handle(LandingPage landingPage);

    void handle(KnowledgePage knowledgePage);

    void handle(Organization organization);

    void handle(Facility facility);

    void handle(Task task);

    void handle(Challenge challenge);

    void handle(SocialGroup socialGroup);

    void handle(TeamActivity teamActivity);

    void handle(CrossCountrySkiRun crossCountrySkiRun);

    void handle(MountainLift mountainLift);

    void handle(SkiRun skiRun);

    void handle(SledgingTrack sledgingTrack);

    void handle(SnowShoeingTrack snowShoeingTrack);

    void handle(WinterHikingTrack winterHikingTrack);

    void handle(Product product);
}
