/*
 * Stand-in for the app's backend server (the real one cannot be reached here): a small HTTP server
 * on 127.0.0.1 that answers the requests com.zendelix.sdk sends, from an in-memory store seeded
 * from stubs/server/backend/data.json and changed by the create/update/delete calls. Every answer is
 * computed from the request and the store; sign-in hands out session tokens the other calls check.
 * Start: java backend.BackendStub [port] [data.json] (port 0 or none picks a free one), or
 * BackendStub.start(port) from tests. Point the app at it with -Dzendelix.api.url=http://127.0.0.1:<port>/
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BackendStub {

    private static final ObjectMapper JSON = new ObjectMapper();
    /** Fields only the verbose form of a content carries. */
    private static final List<String> VERBOSE_ONLY = Arrays.asList("texts", "images", "geometry");

    private final HttpServer server;
    private final ObjectNode data;
    /** content id -> content, in insertion order. */
    private final Map<String, ObjectNode> contents = new LinkedHashMap<>();
    /** content id -> username of its owner. */
    private final Map<String, String> owners = new HashMap<>();
    /** image id -> the bytes uploaded with it. */
    private final Map<String, byte[]> imageBytes = new HashMap<>();
    /** session token -> session. */
    private final Map<String, ObjectNode> sessions = new HashMap<>();
    private long nextId = 100000;

    private BackendStub(int port, ObjectNode data) throws IOException {
        this.data = data;
        for (JsonNode content : data.withArray("contents")) {
            ObjectNode copy = ((ObjectNode) content).deepCopy();
            JsonNode owner = copy.remove("owner");
            contents.put(copy.get("id").asText(), copy);
            if (owner != null) {
                owners.put(copy.get("id").asText(), owner.asText());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stub on [port] (0: any free port) with the data.json next to this class or in stubs/server/backend. */
    public static BackendStub start(int port) throws IOException {
        return start(port, null);
    }

    public static BackendStub start(int port, File dataFile) throws IOException {
        InputStream in = dataFile != null ? new java.io.FileInputStream(dataFile) : BackendStub.class.getResourceAsStream("data.json");
        if (in == null) {
            in = new java.io.FileInputStream(new File("stubs/server/backend/data.json"));
        }
        try (InputStream stream = in) {
            return new BackendStub(port, (ObjectNode) JSON.readTree(stream));
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? new File(args[1]) : null);
        System.out.println("Backend stand-in at http://127.0.0.1:" + stub.port() + "/");
    }

    // Routing

    private static final class Reply extends RuntimeException {
        final int code;

        Reply(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String type = "application/json";
        String body;
        byte[] raw = null;
        try {
            synchronized (this) {
                Object answer = route(exchange);
                if (answer instanceof byte[]) {
                    type = "image/jpeg";
                    raw = (byte[]) answer;
                    body = "";
                } else if (answer instanceof String) {
                    String text = (String) answer;
                    type = text.startsWith("BEGIN:VCARD") ? "text/vcard" : "text/html";
                    body = text;
                } else {
                    body = JSON.writeValueAsString(answer);
                }
            }
        } catch (Reply reply) {
            code = reply.code;
            body = JSON.createObjectNode().put("error", reply.getMessage()).toString();
        } catch (RuntimeException e) {
            code = 400;
            body = JSON.createObjectNode().put("error", String.valueOf(e)).toString();
        }
        byte[] bytes = raw != null ? raw : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        List<String> path = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(URLDecoder.decode(segment, "UTF-8"));
            }
        }
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String project = data.path("projectId").asText();
        if (path.size() >= 3 && path.get(0).equals("cms")) {
            ObjectNode session = session(exchange);
            if (path.get(1).equals("alpcms") && path.subList(2, path.size()).equals(Arrays.asList("facility", "responsibles"))) {
                return answers(responsibles());
            }
            if (path.get(1).equals(project) && path.get(2).equals("setLogonOrg") && method.equals("GET")) {
                return answers(setLogonOrganization(session, required(query, "logonOrgId")));
            }
            throw new Reply(404, "no such path");
        }
        if (path.isEmpty() || !path.get(0).equals(project)) {
            throw new Reply(404, "unknown project");
        }
        List<String> rest = path.subList(1, path.size());
        String first = rest.isEmpty() ? "" : rest.get(0);
        switch (first) {
            case "category":
                if (rest.size() == 2 && rest.get(1).equals("tree")) {
                    return answers(categoryTrees(query, false));
                }
                if (rest.size() == 3 && rest.get(1).equals("tree") && rest.get(2).equals("mapping")) {
                    return answers(categoryTrees(query, true));
                }
                break;
            case "contents":
                if (rest.size() == 2 && method.equals("GET")) {
                    return answers(contents(rest.get(1), query.getOrDefault("display", "verbose"), optionalSession(exchange)));
                }
                break;
            case "facility":
                if (rest.size() == 2 && rest.get(1).equals("responsible")) {
                    return answers(idList(responsibleFacilityIds(session(exchange))));
                }
                break;
            case "platformData":
                if (rest.size() == 2 && rest.get(1).equals("trackStatsCategories")) {
                    return answers(data.withArray("trackStatsCategories").deepCopy());
                }
                if (rest.size() == 2 && rest.get(1).equals("touristicWays")) return answers(data.withArray("touristicWays").deepCopy());
                break;
            case "audioguide":
                return audioGuide(rest, query);
            case "img":
                return image(rest);
            case "portal":
                if (rest.size() == 2 && data.path("portalPages").has(rest.get(1))) {
                    return data.path("portalPages").get(rest.get(1)).asText();
                }
                break;
            case "community":
                return community(method, rest.subList(1, rest.size()), query, exchange);
            case "search":
                return answers(search(query, optionalSession(exchange)));
            case "suggest":
                return answers(suggest(query, optionalSession(exchange)));
            case "map":
                return maps(rest.subList(1, rest.size()), query);
            case "elevationProfile":
                return elevationProfile(rest.subList(1, rest.size()));
            case "region":
                if (rest.size() == 1 && data.has("region")) return answers(data.get("region").deepCopy());
                break;
            default:
                break;
        }
        throw new Reply(404, "no such path");
    }

    private Object community(String method, List<String> rest, Map<String, String> query, HttpExchange exchange) throws IOException {
        String first = rest.isEmpty() ? "" : rest.get(0);
        if (first.equals("login") && method.equals("POST")) {
            Map<String, String> form = parseForm(readBody(exchange));
            return answers(login(required(form, "username"), required(form, "password")));
        }
        if (first.equals("session") && method.equals("GET")) {
            return answers(session(exchange).deepCopy());
        }
        if (first.equals("logout") && method.equals("POST")) {
            sessions.remove(session(exchange).get("token").asText());
            return answers();
        }
        if (first.equals("resetPassword") && method.equals("GET")) {
            ObjectNode session = sessions.get(required(query, "token"));
            if (session == null) {
                throw new Reply(401, "unknown token");
            }
            return "<html><body><h1>New password for " + session.get("username").asText() + "</h1>"
                    + "<form method=\"post\"><input type=\"password\" name=\"password\"/></form></body></html>";
        }
        if (first.equals("profile") && rest.size() == 1) {
            return profile(method, session(exchange));
        }
        if (first.equals("starredLists") && method.equals("GET")) {
            ObjectNode user = user(session(exchange).get("userId").asText());
            List<String> ids = new ArrayList<>();
            user.path("starredLists").forEach(id -> ids.add(id.asText()));
            return answers(idList(ids));
        }
        if (first.equals("banners") && method.equals("GET")) {
            ObjectNode user = user(session(exchange).get("userId").asText());
            return answers(user.has("banners") ? user.get("banners").deepCopy() : JSON.createArrayNode());
        }
        if (first.equals("settings") && method.equals("PUT")) {
            return answers(updateSettings(session(exchange), (ObjectNode) JSON.readTree(readBody(exchange))));
        }
        if (first.equals("user") && rest.size() == 3 && rest.get(2).equals("vcard")) {
            return vCard(user(rest.get(1)));
        }
        if (first.equals("users") && method.equals("GET")) return answers(searchUsers(query.getOrDefault("q", "")));
        if (first.equals("user") && rest.size() == 2 && method.equals("GET")) return answers(publicUser(user(rest.get(1))));
        if (first.equals("feed") && method.equals("GET")) return answers(feed(required(query, "type"), optionalSession(exchange)));
        if (first.equals("tours") && method.equals("GET")) return answers(tours(user(required(query, "userId")), optionalSession(exchange)));
        if (first.equals("teamActivities") && method.equals("GET")) return answers(teamActivities(session(exchange), rest.size() == 2 && rest.get(1).equals("recommended")));
        if (first.equals("blocking") && rest.size() <= 2) return answers(blocking(session(exchange), method, rest));
        if (first.equals("sync") && rest.size() >= 2) {
            ObjectNode session = session(exchange);
            String type = rest.get(1);
            if (rest.size() == 2 && method.equals("POST")) {
                return answers(create(session, type, (ObjectNode) JSON.readTree(readBody(exchange))));
            }
            if (rest.size() == 3 && rest.get(2).equals("ids") && method.equals("GET")) {
                return answers(idList(ownedIds(session, type, Boolean.parseBoolean(query.get("plans")))));
            }
            if (rest.size() == 3 && method.equals("PUT")) {
                return answers(update(session, type, rest.get(2), (ObjectNode) JSON.readTree(readBody(exchange))));
            }
            if (rest.size() == 3 && method.equals("DELETE")) {
                owned(session, type, rest.get(2));
                contents.remove(rest.get(2));
                owners.remove(rest.get(2));
                imageBytes.remove(rest.get(2));
                return answers();
            }
        }
        throw new Reply(404, "no such path");
    }

    // Sessions and users

    private ObjectNode login(String username, String password) {
        ObjectNode user = userByName(username);
        if (user == null || !user.path("password").asText().equals(password)) {
            throw new Reply(401, "wrong username or password");
        }
        ObjectNode session = JSON.createObjectNode()
                .put("token", UUID.randomUUID().toString())
                .put("username", username)
                .put("userId", user.get("id").asText())
                .put("accountId", user.get("id").asText())
                .put("lastAuthenticationAt", java.time.Instant.now().toString());
        sessions.put(session.get("token").asText(), session);
        return session.deepCopy();
    }

    /** The session of the request's bearer token; 401 without a valid one. */
    private ObjectNode session(HttpExchange exchange) {
        ObjectNode session = optionalSession(exchange);
        if (session == null) {
            throw new Reply(401, "missing or unknown session token");
        }
        return session;
    }

    private ObjectNode optionalSession(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? sessions.get(header.substring(7)) : null;
    }

    /** GET: the session user's own profile, with its organisations; DELETE: removes the account and its sessions. */
    private Object profile(String method, ObjectNode session) {
        ObjectNode user = user(session.get("userId").asText());
        if (method.equals("DELETE")) {
            data.withArray("users").remove(indexOf(data.withArray("users"), user));
            sessions.values().removeIf(other -> other.get("userId").equals(session.get("userId")));
            return answers();
        }
        return answers(ownProfile(user));
    }

    /** The form of a user its owner sees: the public form with the user's organisations. */
    private static ObjectNode ownProfile(ObjectNode user) {
        ObjectNode profile = publicUser(user);
        profile.set("logonOrganizations", user.withArray("organizations").deepCopy());
        return profile;
    }

    private static int indexOf(ArrayNode list, JsonNode item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    private ObjectNode setLogonOrganization(ObjectNode session, String organizationId) {
        ObjectNode user = userByName(session.get("username").asText());
        for (JsonNode organization : user.withArray("organizations")) {
            if (organization.path("id").asText().equals(organizationId)) {
                session.set("logonOrganization", organization.deepCopy());
                return session.deepCopy();
            }
        }
        throw new Reply(403, "user is not a member of organization " + organizationId);
    }

    /** Adds an account to the store (as given: id, username, password, title, ...), for callers of this class. */
    public synchronized void addUser(ObjectNode user) {
        data.withArray("users").add(user);
    }

    private ObjectNode userByName(String username) {
        for (JsonNode user : data.withArray("users")) {
            if (user.path("username").asText().equals(username)) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    private ObjectNode user(String id) {
        for (JsonNode user : data.withArray("users")) {
            if (user.path("id").asText().equals(id)) {
                return (ObjectNode) user;
            }
        }
        throw new Reply(404, "unknown user " + id);
    }

    /** The public form of a user: everything but the password and organisations. */
    private static ObjectNode publicUser(ObjectNode user) {
        ObjectNode copy = user.deepCopy();
        copy.remove(Arrays.asList("password", "organizations", "username", "banners", "starredLists"));
        copy.put("type", "user");
        return copy;
    }

    private static String vCard(ObjectNode user) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + user.path("title").asText() + "\r\nUID:" + user.get("id").asText()
                + "\r\nEND:VCARD\r\n";
    }

    // Profile settings

    /** Stores the settable profile fields of the session's user; answers the user's public profile. */
    private ObjectNode updateSettings(ObjectNode session, ObjectNode settings) {
        ObjectNode user = userByName(session.get("username").asText());
        for (String field : Arrays.asList("accountSettings", "connectedAccounts")) {
            if (settings.has(field)) {
                user.set(field, settings.get(field).deepCopy());
            }
        }
        return ownProfile(user);
    }

    // Contents

    private ArrayNode contents(String ids, String display, ObjectNode session) {
        ArrayNode result = JSON.createArrayNode();
        for (String id : ids.split(",")) {
            ObjectNode content = contents.get(id);
            if (content == null || !visible(content, id, session)) {
                continue;
            }
            ObjectNode copy = content.deepCopy();
            if (display.equals("snippet")) {
                copy.remove(VERBOSE_ONLY);
            }
            resolveAudioUrls(copy);
            result.add(copy);
        }
        return result;
    }

    /** Published content is public; unpublished content only reaches its owner. */
    private boolean visible(ObjectNode content, String id, ObjectNode session) {
        return content.path("published").asBoolean(true)
                || (session != null && session.get("username").asText().equals(owners.get(id)));
    }

    private ObjectNode create(ObjectNode session, String type, ObjectNode body) {
        String id = String.valueOf(nextId++);
        body.put("id", id);
        body.put("type", type);
        JsonNode bytes = body.remove("data");
        if (bytes != null) {
            imageBytes.put(id, java.util.Base64.getDecoder().decode(bytes.asText()));
        }
        contents.put(id, body);
        owners.put(id, session.get("username").asText());
        return body.deepCopy();
    }

    private ObjectNode update(ObjectNode session, String type, String id, ObjectNode body) {
        owned(session, type, id);
        body.put("id", id);
        body.put("type", type);
        contents.put(id, body);
        return body.deepCopy();
    }

    /** 404 for a missing content of [type], 403 when it is not the session user's. */
    private void owned(ObjectNode session, String type, String id) {
        ObjectNode content = contents.get(id);
        if (content == null || !content.path("type").asText().equals(type)) {
            throw new Reply(404, "no " + type + " " + id);
        }
        if (!session.get("username").asText().equals(owners.get(id))) {
            throw new Reply(403, type + " " + id + " belongs to someone else");
        }
    }

    /** The session user's contents of [type]; [plans]: only the tours they planned ("plan"), else only the others. */
    private List<String> ownedIds(ObjectNode session, String type, boolean plans) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, ObjectNode> entry : contents.entrySet()) {
            if (entry.getValue().path("type").asText().equals(type) && entry.getValue().path("plan").asBoolean() == plans
                    && session.get("username").asText().equals(owners.get(entry.getKey()))) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /** Facilities whose "responsibles" list the session's user id. */
    private List<String> responsibleFacilityIds(ObjectNode session) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, ObjectNode> entry : contents.entrySet()) {
            if (entry.getValue().path("type").asText().equals("facility")
                    && containsId(entry.getValue().path("responsibles"), session.get("userId").asText())) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /** Users responsible for at least one facility, in the order of the users list. */
    private ArrayNode responsibles() {
        ArrayNode result = JSON.createArrayNode();
        for (JsonNode user : data.withArray("users")) {
            for (ObjectNode content : contents.values()) {
                if (content.path("type").asText().equals("facility") && containsId(content.path("responsibles"), user.get("id").asText())) {
                    result.add(publicUser((ObjectNode) user));
                    break;
                }
            }
        }
        return result;
    }

    private static boolean containsId(JsonNode list, String id) {
        for (JsonNode item : list) {
            if (item.path("id").asText().equals(id)) {
                return true;
            }
        }
        return false;
    }

    // Search

    /**
     * Snippets of the visible contents that match the filter: "q" in the title or category title,
     * a "type" and a "category" (or a category below it) among the comma lists, the point inside
     * the "area" (south,west,north,east) and inside the bounds of one of the "regions".
     */
    private ArrayNode search(Map<String, String> query, ObjectNode session) {
        String text = query.getOrDefault("q", "").trim().toLowerCase();
        List<String> types = commaList(query.get("type"));
        List<String> categories = new ArrayList<>();
        for (String category : commaList(query.get("category"))) {
            categoryAndBelow(data.path("categories"), category, false, categories);
        }
        List<String> area = commaList(query.get("area"));
        List<List<String>> regionAreas = new ArrayList<>();
        for (String region : commaList(query.get("regions"))) {
            regionAreas.add(regionArea(contents.get(region)));
        }
        ArrayNode result = JSON.createArrayNode();
        for (Map.Entry<String, ObjectNode> entry : contents.entrySet()) {
            ObjectNode content = entry.getValue();
            String title = (content.path("title").asText() + " " + content.path("category").path("title").asText()).toLowerCase();
            if (visible(content, entry.getKey(), session) && title.contains(text)
                    && (types.isEmpty() || types.contains(content.path("type").asText()))
                    && (!query.containsKey("category") || categories.contains(content.path("category").path("id").asText()))
                    && (area.size() != 4 || inArea(content.path("point"), area))
                    && (regionAreas.isEmpty() || regionAreas.stream().anyMatch(bounds -> bounds.size() == 4 && inArea(content.path("point"), bounds)))) {
                result.add(snippet(content));
            }
        }
        return result;
    }

    /** Content suggestions ("ooi") for the visible contents whose title holds "q"; none for other types. */
    private ArrayNode suggest(Map<String, String> query, ObjectNode session) {
        String text = query.getOrDefault("q", "").trim().toLowerCase();
        ArrayNode result = JSON.createArrayNode();
        if (text.isEmpty() || !query.getOrDefault("type", "ooi").equals("ooi")) {
            return result;
        }
        for (Map.Entry<String, ObjectNode> entry : contents.entrySet()) {
            ObjectNode content = entry.getValue();
            if (visible(content, entry.getKey(), session) && content.path("title").asText().toLowerCase().contains(text)) {
                ObjectNode suggestion = result.addObject().put("type", "ooi").put("id", entry.getKey())
                        .put("title", content.path("title").asText()).put("ooiType", content.path("type").asText());
                if (content.has("point")) {
                    suggestion.set("point", content.get("point").deepCopy());
                }
            }
        }
        return result;
    }

    private static ObjectNode snippet(ObjectNode content) {
        ObjectNode copy = content.deepCopy();
        copy.remove(VERBOSE_ONLY);
        return copy;
    }

    private static List<String> commaList(String value) {
        return value == null || value.isEmpty() ? new ArrayList<>() : Arrays.asList(value.split(","));
    }

    /** Adds the ids of the category [id] and of every category below it, found anywhere in [node]. */
    private static void categoryAndBelow(JsonNode node, String id, boolean inside, List<String> out) {
        boolean here = inside || id.equals(node.path("id").asText());
        if (here && node.has("id")) {
            out.add(node.get("id").asText());
        }
        for (JsonNode child : node.has("children") ? node.get("children") : node) {
            categoryAndBelow(child, id, here, out);
        }
    }

    /** The bounds (south,west,north,east) of the corners of region [region]; none for an unknown region. */
    private static List<String> regionArea(ObjectNode region) {
        if (region == null || !region.path("type").asText().equals("region") || region.path("coordinates").isEmpty()) {
            return new ArrayList<>();
        }
        double south = Double.MAX_VALUE, west = Double.MAX_VALUE, north = -Double.MAX_VALUE, east = -Double.MAX_VALUE;
        for (JsonNode corner : region.path("coordinates")) {
            south = Math.min(south, corner.path("lat").asDouble());
            west = Math.min(west, corner.path("lng").asDouble());
            north = Math.max(north, corner.path("lat").asDouble());
            east = Math.max(east, corner.path("lng").asDouble());
        }
        return Arrays.asList(String.valueOf(south), String.valueOf(west), String.valueOf(north), String.valueOf(east));
    }

    private static boolean inArea(JsonNode point, List<String> area) {
        double lat = point.path("latitude").asDouble(Double.NaN);
        double lon = point.path("longitude").asDouble(Double.NaN);
        return lat >= Double.parseDouble(area.get(0)) && lon >= Double.parseDouble(area.get(1))
                && lat <= Double.parseDouble(area.get(2)) && lon <= Double.parseDouble(area.get(3));
    }

    // Community data: people search, feed, team activities

    /** Users whose name or username holds [text], ignoring case, as user suggestions. */
    private ArrayNode searchUsers(String text) {
        ArrayNode result = JSON.createArrayNode();
        String needle = text.trim().toLowerCase();
        for (JsonNode user : data.withArray("users")) {
            String title = user.path("title").asText();
            if (title.toLowerCase().contains(needle) || user.path("username").asText().toLowerCase().contains(needle)) {
                int space = title.indexOf(' ');
                result.add(JSON.createObjectNode().put("type", "user").put("id", user.get("id").asText()).put("title", title)
                        .put("firstName", space < 0 ? title : title.substring(0, space)).put("lastName", space < 0 ? "" : title.substring(space + 1)));
            }
        }
        return result;
    }

    /** The activity feed: one item per visible content a user owns, newest first. */
    private ArrayNode feed(String type, ObjectNode session) {
        if (!type.equals("activity")) {
            throw new Reply(400, "unknown feed type " + type);
        }
        ArrayNode result = JSON.createArrayNode();
        for (Map.Entry<String, ObjectNode> entry : contents.entrySet()) {
            ObjectNode owner = owners.containsKey(entry.getKey()) ? userByName(owners.get(entry.getKey())) : null;
            if (owner == null || !visible(entry.getValue(), entry.getKey(), session)) {
                continue;
            }
            ObjectNode item = JSON.createObjectNode().put("itemType", "snippet").put("displayType", "default").put("snippetAppearance", "listItem");
            item.putObject("header").put("actionTitle", "added a " + entry.getValue().path("type").asText())
                    .putObject("chronicleActor").put("id", owner.get("id").asText()).put("name", owner.path("title").asText());
            item.putObject("content").put("id", entry.getKey()).put("type", entry.getValue().path("type").asText())
                    .put("title", entry.getValue().path("title").asText());
            result.insert(0, item);
        }
        for (JsonNode comment : data.withArray("comments")) {
            String about = comment.path("content").asText();
            ObjectNode author = userByName(comment.path("user").asText());
            if (author == null || !contents.containsKey(about) || !visible(contents.get(about), about, session)) {
                continue;
            }
            String label = comment.path("labels").path(0).asText();
            ObjectNode item = result.addObject().put("itemType", "comment").put("displayType", "default");
            item.putObject("header").put("actionTitle", label.equals("question") ? "asked a question" : label.equals("answer") ? "answered a question" : "wrote a review")
                    .putObject("chronicleActor").put("id", author.get("id").asText()).put("name", author.path("title").asText());
            item.putObject("content").put("id", about).put("type", contents.get(about).path("type").asText()).put("title", contents.get(about).path("title").asText());
            item.set("comment", commentJson(comment));
            for (JsonNode parent : data.withArray("comments")) {
                if (parent.path("id").asText().equals(comment.path("parent").asText())) {
                    item.set("parentComment", commentJson(parent));
                }
            }
        }
        return result;
    }

    /** A stored comment as the SDK reads it. */
    private static ObjectNode commentJson(JsonNode comment) {
        ObjectNode json = ((ObjectNode) comment).deepCopy().put("type", "comment");
        json.remove(Arrays.asList("user", "content", "parent"));
        return json;
    }

    /** Blocked user ids per user id (of the user who blocks). */
    private final Map<String, List<String>> blocked = new HashMap<>();

    /** The ids the session's user blocks; PUT or DELETE blocking/<id> first blocks or unblocks user <id>. */
    private ObjectNode blocking(ObjectNode session, String method, List<String> rest) {
        List<String> ids = blocked.computeIfAbsent(session.get("userId").asText(), key -> new ArrayList<>());
        if (rest.size() == 2) {
            String id = user(rest.get(1)).get("id").asText();
            if (!method.equals("PUT") && !method.equals("DELETE")) {
                throw new Reply(405, "PUT or DELETE only");
            }
            ids.remove(id);
            if (method.equals("PUT")) {
                ids.add(id);
            }
        }
        return idList(ids);
    }

    /** Snippets of the visible tours [user] owns. */
    private ArrayNode tours(ObjectNode user, ObjectNode session) {
        ArrayNode result = JSON.createArrayNode();
        for (String id : ownedIds(user, "tour", false)) {
            if (visible(contents.get(id), id, session)) {
                result.add(snippet(contents.get(id)));
            }
        }
        return result;
    }

    /**
     * Team activities with the session user's part in them as permissions: the owner may edit,
     * members edit, invited users view. Recommended are those without any part.
     */
    private ArrayNode teamActivities(ObjectNode session, boolean recommended) {
        ArrayNode result = JSON.createArrayNode();
        String userId = session.get("userId").asText();
        for (Map.Entry<String, ObjectNode> entry : contents.entrySet()) {
            ObjectNode activity = entry.getValue();
            if (!activity.path("type").asText().equals("teamActivity")) {
                continue;
            }
            ObjectNode owner = userByName(owners.getOrDefault(entry.getKey(), ""));
            ObjectNode copy = activity.deepCopy();
            ObjectNode meta = copy.putObject("meta");
            if (owner != null) {
                meta.putObject("author").put("id", owner.get("id").asText()).put("name", owner.path("title").asText());
            }
            ArrayNode permissions = meta.putArray("permissions");
            if (containsId(activity.path("members"), userId) || (owner != null && owner.get("id").asText().equals(userId))) {
                permissions.add("edit");
            }
            if (containsId(activity.path("invited"), userId)) {
                permissions.add("viewOf");
            }
            if (recommended == (permissions.size() == 0)) {
                result.add(copy);
            }
        }
        return result;
    }

    // Categories

    /**
     * One tree per requested type, in request order. Pruned trees keep only categories that some
     * content of the type is filed under, or that have such a descendant. Mapping trees list, on
     * each category, the ids of the contents filed under it.
     */
    private ArrayNode categoryTrees(Map<String, String> query, boolean mapping) {
        boolean pruned = Boolean.parseBoolean(query.getOrDefault("pruned", "true"));
        ArrayNode result = JSON.createArrayNode();
        for (String type : required(query, "type").split(",")) {
            JsonNode tree = data.path("categories").get(type);
            if (tree == null) {
                throw new Reply(404, "no category tree for type " + type);
            }
            ObjectNode copy = tree.deepCopy();
            decorate(copy, type, pruned, mapping);
            result.add(copy);
        }
        return result;
    }

    /** Returns whether [category] or a descendant holds content of [type]. */
    private boolean decorate(ObjectNode category, String type, boolean pruned, boolean mapping) {
        List<String> filed = new ArrayList<>();
        for (ObjectNode content : contents.values()) {
            if (content.path("type").asText().equals(type) && content.path("category").path("id").asText().equals(category.path("id").asText())) {
                filed.add(content.get("id").asText());
            }
        }
        boolean used = !filed.isEmpty();
        category.put("ooiType", type);
        Iterator<JsonNode> children = category.withArray("children").elements();
        while (children.hasNext()) {
            boolean childUsed = decorate((ObjectNode) children.next(), type, pruned, mapping);
            if (pruned && !childUsed) {
                children.remove();
            }
            used |= childUsed;
        }
        if (mapping) {
            ArrayNode ids = category.putArray("contentIds");
            filed.forEach(ids::add);
        }
        return used;
    }

    // Audio guide and offline contents

    /** nearby?lat=&lng=&radius=: public contents with an audio image within radius metres, nearest first; audio/<image id>: its audio. */
    private Object audioGuide(List<String> rest, Map<String, String> query) {
        if (rest.size() == 3 && rest.get(1).equals("audio") && image(rest.get(2)) != null) {
            return "audio of " + rest.get(2);
        }
        if (rest.size() != 2 || !rest.get(1).equals("nearby")) {
            throw new Reply(404, "no such path");
        }
        double lat = Double.parseDouble(required(query, "lat"));
        double lng = Double.parseDouble(required(query, "lng"));
        double radius = Double.parseDouble(required(query, "radius"));
        Map<String, Double> distances = new HashMap<>();
        for (ObjectNode content : contents.values()) {
            JsonNode point = content.path("point");
            boolean audio = false;
            for (JsonNode image : content.path("images")) {
                audio |= !image.path("audioInfo").path("url").asText("").isEmpty();
            }
            if (audio && point.has("latitude") && content.path("published").asBoolean(true)) {
                double d = metres(lat, lng, point.get("latitude").asDouble(), point.get("longitude").asDouble());
                if (d <= radius) {
                    distances.put(content.get("id").asText(), d);
                }
            }
        }
        List<String> ids = new ArrayList<>(distances.keySet());
        ids.sort(Comparator.comparing(distances::get));
        return answers(idList(ids));
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** <image id>/<size>: the bytes uploaded with the image, else a plain placeholder for an image some content holds. */
    private Object image(List<String> rest) {
        if (rest.size() < 2 || image(rest.get(1)) == null) {
            throw new Reply(404, "no such image");
        }
        if (imageBytes.containsKey(rest.get(1))) {
            return imageBytes.get(rest.get(1));
        }
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"8\" height=\"8\"><rect width=\"8\" height=\"8\" fill=\"#888\"/></svg>";
    }

    private JsonNode image(String id) {
        if (contents.containsKey(id) && contents.get(id).path("type").asText().equals("image")) {
            return contents.get(id);
        }
        for (ObjectNode content : contents.values()) {
            for (JsonNode image : content.path("images")) {
                if (image.path("id").asText().equals(id)) {
                    return image;
                }
            }
        }
        return null;
    }

    /** Audio URLs given relative to the project become addresses of this stand-in. */
    private void resolveAudioUrls(ObjectNode content) {
        for (JsonNode image : content.path("images")) {
            JsonNode audio = image.path("audioInfo");
            String url = audio.path("url").asText("");
            if (!url.isEmpty() && !url.contains("://")) {
                ((ObjectNode) audio).put("url", "http://127.0.0.1:" + port() + "/" + data.path("projectId").asText() + "/" + url);
            }
        }
    }

    // Helpers

    // Maps

    /** map/baseMaps: the project's base maps; map/style?map=..&style=..: the style of one of them. */
    private Object maps(List<String> rest, Map<String, String> query) {
        String first = rest.size() == 1 ? rest.get(0) : "";
        if (first.equals("baseMaps")) {
            return answers(data.withArray("baseMaps").deepCopy());
        }
        if (first.equals("style")) {
            return answers(mapStyle(required(query, "map"), required(query, "style")));
        }
        throw new Reply(404, "no such path");
    }

    /** The style of [styleName] as the base map [mapName] offers it: the stored layers, named after both. */
    private ObjectNode mapStyle(String mapName, String styleName) {
        for (JsonNode map : data.withArray("baseMaps")) {
            if (!map.path("name").asText().equals(mapName)) {
                continue;
            }
            for (JsonNode style : map.path("styles")) {
                if (style.path("styleName").asText().equals(styleName) && data.path("mapStyles").has(styleName)) {
                    ObjectNode copy = ((ObjectNode) data.path("mapStyles").get(styleName)).deepCopy();
                    return copy.put("name", mapName + "-" + styleName);
                }
            }
            throw new Reply(404, "no style " + styleName + " for map " + mapName);
        }
        throw new Reply(404, "no base map " + mapName);
    }

    // Elevation profile

    /** elevationProfile/modes and elevationProfile/modeConfigs: the project's profile modes and how they colour values. */
    private Object elevationProfile(List<String> rest) {
        String key = rest.size() == 1 ? rest.get(0) : "";
        if (key.equals("modes") || key.equals("modeConfigs")) {
            return answers(((ObjectNode) data.path("elevationProfile")).withArray(key).deepCopy());
        }
        throw new Reply(404, "no such path");
    }

    private static ObjectNode answers(JsonNode... items) {
        ObjectNode response = JSON.createObjectNode();
        ArrayNode answers = response.putArray("answers");
        for (JsonNode item : items) {
            if (item instanceof ArrayNode) {
                answers.addAll((ArrayNode) item);
            } else {
                answers.add(item);
            }
        }
        return response;
    }

    private static ObjectNode idList(List<String> ids) {
        ObjectNode answer = JSON.createObjectNode();
        ids.forEach(answer.putArray("ids")::add);
        return answer;
    }

    private static String required(Map<String, String> parameters, String name) {
        String value = parameters.get(name);
        if (value == null || value.isEmpty()) {
            throw new Reply(400, "missing parameter " + name);
        }
        return value;
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                result.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
