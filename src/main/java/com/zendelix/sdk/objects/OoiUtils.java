package com.zendelix.sdk.objects;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.snippet.*;
import com.zendelix.sdk.objects.ooi.verbose.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Helpers shared by the SDK objects: the classes of each type for reading JSON, image list
 * editing for the detailed builders, and value
 * equality over all instance fields, so that an object read back from its own JSON equals the
 * original.
 */
public final class OoiUtils {

    private OoiUtils() {
    }

    private static final Map<OoiType, Class<? extends OoiDetailed>> DETAILED = new EnumMap<>(OoiType.class);
    private static final Map<OoiType, Class<? extends OoiSnippet>> SNIPPETS = new EnumMap<>(OoiType.class);

    static {
        DETAILED.put(OoiType.TOUR, Tour.class);
        DETAILED.put(OoiType.TRACK, Track.class);
        DETAILED.put(OoiType.POI, Poi.class);
        DETAILED.put(OoiType.HUT, Hut.class);
        DETAILED.put(OoiType.LODGING, Lodging.class);
        DETAILED.put(OoiType.GASTRONOMY, Gastronomy.class);
        DETAILED.put(OoiType.WEBCAM, Webcam.class);
        DETAILED.put(OoiType.REGION, Region.class);
        DETAILED.put(OoiType.AVALANCHE_REPORT, AvalancheReport.class);
        DETAILED.put(OoiType.ACCESSIBILITY_REPORT, AccessibilityReport.class);
        DETAILED.put(OoiType.COMMENT, Comment.class);
        DETAILED.put(OoiType.CONDITION, Condition.class);
        DETAILED.put(OoiType.EVENT, Event.class);
        DETAILED.put(OoiType.OFFER, Offer.class);
        DETAILED.put(OoiType.STORY, Story.class);
        DETAILED.put(OoiType.SKIRESORT, SkiResort.class);
        DETAILED.put(OoiType.LITERATURE, Literature.class);
        DETAILED.put(OoiType.BASKET, Basket.class);
        DETAILED.put(OoiType.USER, User.class);
        DETAILED.put(OoiType.GUIDE, Guide.class);
        DETAILED.put(OoiType.CUSTOM_PAGE, CustomPage.class);
        DETAILED.put(OoiType.LANDING_PAGE, LandingPage.class);
        DETAILED.put(OoiType.KNOWLEDGE_PAGE, KnowledgePage.class);
        DETAILED.put(OoiType.ORGANIZATION, Organization.class);
        DETAILED.put(OoiType.FACILITY, Facility.class);
        DETAILED.put(OoiType.TASK, Task.class);
        DETAILED.put(OoiType.CHALLENGE, Challenge.class);
        DETAILED.put(OoiType.SOCIAL_GROUP, SocialGroup.class);
        DETAILED.put(OoiType.TEAM_ACTIVITY, TeamActivity.class);
        DETAILED.put(OoiType.CROSS_COUNTRY_SKI_RUN, CrossCountrySkiRun.class);
        DETAILED.put(OoiType.MOUNTAIN_LIFT, MountainLift.class);
        DETAILED.put(OoiType.SKI_RUN, SkiRun.class);
        DETAILED.put(OoiType.SLEDGING_TRACK, SledgingTrack.class);
        DETAILED.put(OoiType.SNOW_SHOEING_TRACK, SnowShoeingTrack.class);
        DETAILED.put(OoiType.WINTER_HIKING_TRACK, WinterHikingTrack.class);
        DETAILED.put(OoiType.PRODUCT, Product.class);
        DETAILED.put(OoiType.IMAGE, Image.class);
        DETAILED.put(OoiType.DOCUMENT, Document.class);
        SNIPPETS.put(OoiType.TRACK, TrackSnippet.class);
        SNIPPETS.put(OoiType.TOUR, TrackSnippet.class);
        SNIPPETS.put(OoiType.IMAGE, ImageSnippet.class);
        SNIPPETS.put(OoiType.USER, UserSnippet.class);
        SNIPPETS.put(OoiType.FACILITY, FacilitySnippet.class);
        SNIPPETS.put(OoiType.TASK, TaskSnippet.class);
        SNIPPETS.put(OoiType.LANDING_PAGE, LandingPageSnippet.class);
        SNIPPETS.put(OoiType.LITERATURE, LiteratureSnippet.class);
        SNIPPETS.put(OoiType.KNOWLEDGE_PAGE, KnowledgePageSnippet.class);
        SNIPPETS.put(OoiType.OTHER, OtherSnippet.class);
    }

    /**
     * The detailed class of a type, or null for types without one (OTHER).
     */
    public static Class<? extends OoiDetailed> detailedClass(OoiType type) {
        return type != null ? DETAILED.get(type) : null;
    }

    /**
     * The snippet class of a type: its own snippet class, else its detailed class, else
     * RelatedOoi.
     */
    public static Class<? extends OoiSnippet> snippetClass(OoiType type) {
        Class<? extends OoiSnippet> snippet = type != null ? SNIPPETS.get(type) : null;
        if (snippet == null) {
            snippet = detailedClass(type);
        }
        return snippet != null ? snippet : RelatedOoi.class;
    }

    /**
     * Reads an {@link OoiSnippet} as the snippet class of its "type".
     */
    public static final class SnippetDeserializer extends StdDeserializer<OoiSnippet> {

        public SnippetDeserializer() {
            super(OoiSnippet.class);
        }

        @Override
        public OoiSnippet deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.readValueAsTree();
            return p.getCodec().treeToValue(node, snippetClass(OoiType.from(node.path("type").asText(null))));
        }
    }

    /**
     * Reads an {@link OoiDetailed} as the detailed class of its "type"; an unknown type fails.
     */
    public static final class DetailedDeserializer extends StdDeserializer<OoiDetailed> {

        public DetailedDeserializer() {
            super(OoiDetailed.class);
        }

        @Override
        public OoiDetailed deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.readValueAsTree();
            Class<? extends OoiDetailed> type = detailedClass(OoiType.from(node.path("type").asText(null)));
            if (type == null) {
                return (OoiDetailed) ctxt.handleUnexpectedToken(OoiDetailed.class, p);
            }
            return p.getCodec().treeToValue(node, type);
        }
    }

    /**
     * Removes every image with the id of the given one (or the equal image when it has no id).
     */
    public static void removeImage(List<Image> images, Image image) {
        Iterator<Image> it = images.iterator();
        while (it.hasNext()) {
            Image candidate = it.next();
            if (image.getId() != null ? image.getId().equals(candidate.getId()) : image.equals(candidate)) {
                it.remove();
            }
        }
    }

    /**
     * Adds the image at the start or the end of the list; an image with the same id is replaced.
     */
    public static void addImage(List<Image> images, Image image, boolean start) {
        if (image.getId() != null) {
            removeImage(images, image);
        }
        if (start) {
            images.add(0, image);
        } else {
            images.add(image);
        }
    }

    /**
     * True when both objects have the same class and equal values in every instance field,
     * including inherited ones.
     */
    public static boolean fieldsEqual(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (b == null || a.getClass() != b.getClass()) {
            return false;
        }
        for (Field field : fields(a.getClass())) {
            if (!valueEquals(read(field, a), read(field, b))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hash over the same fields that {@link #fieldsEqual} compares.
     */
    public static int fieldsHash(Object o) {
        int hash = o.getClass().hashCode();
        for (Field field : fields(o.getClass())) {
            Object value = read(field, o);
            hash = 31 * hash + (value == null ? 0 : ownsEquals(value) ? value.hashCode() : value instanceof List ? ((List<?>) value).size() : fieldsHash(value));
        }
        return hash;
    }

    /**
     * Values whose class keeps Object's identity equals (SDK objects without equals of their own)
     * are compared field by field, lists element by element.
     */
    private static boolean valueEquals(Object a, Object b) {
        if (a == null || b == null || ownsEquals(a)) {
            return Objects.equals(a, b);
        }
        if (a instanceof List && b instanceof List) {
            List<?> la = (List<?>) a;
            List<?> lb = (List<?>) b;
            if (la.size() != lb.size()) {
                return false;
            }
            for (int i = 0; i < la.size(); i++) {
                if (!valueEquals(la.get(i), lb.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return fieldsEqual(a, b);
    }

    private static boolean ownsEquals(Object value) {
        if (value instanceof List) {
            return false;
        }
        try {
            return value.getClass().getMethod("equals", Object.class).getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    private static Object read(Field field, Object o) {
        try {
            return field.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
