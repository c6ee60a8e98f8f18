/*
 * Every request under / is routed by handle, which looks up "METHOD path" in the endpoint map
 * filled by register and registerAccount. It builds a Call from the query, form body and bearer
 * token, then writes the answer: byte arrays as image/jpeg, strings as plain text, anything else
 * as Gson JSON. An ApiError becomes its status with a JSON errorCode and errorMessage. Because
 * handle is synchronized, the in-memory maps keyed by session token or email change one request at
 * a time. Paths under /media/ that match no data file fall through to handle.
 */
package com.cydara.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's backend server, which can't be had: a small HTTP server (the JDK's
 * com.sun.net.httpserver and Gson) on this machine's loopback that answers every endpoint that the
 * app's network layer (NetworkRepository, the Go SDK's autocomplete, MediaAPI's heartbeat) calls.
 * Its catalogue, libraries and account come from stubs/backend-data.json. It does the real work:
 * sign-in issues session tokens, search and autocomplete filter by keyword or language, favourites,
 * watch history, downloads, profile edits, profile pictures and passwords are kept while it runs,
 * calls without a valid session token get S_00000001, and a premium episode checked out without its library gets S_00001003.
 * Run: mvn -q compile exec:java -Dexec.mainClass=com.cydara.backend.BackendServer [-Dexec.args="PORT DATA"]
 */
public class BackendServer {

    public static final int DEFAULT_PORT = 8642;
    public static final String DEFAULT_DATA = "stubs/backend-data.json";
    private static final int PAGE_SIZE = 10;
    private static final long DOWNLOAD_PERIOD_SECONDS = 48 * 3600;
    private static final String[] EDITABLE = {"personalStatus", "contactEmail", "gender", "monthOfBirth",
            "yearOfBirth", "profileThumbnailImage", "profileFullBackground"};

    private final HttpServer server;
    private final JsonObject data;
    private final Gson gson = new Gson();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, Set<Integer>> favourites = new HashMap<>();
    private final Map<String, Map<Integer, JsonObject>> history = new HashMap<>();
    private final Map<String, Map<Integer, Long>> downloads = new HashMap<>();
    private final Map<String, Map<String, Long>> devices = new HashMap<>();
    private final Map<String, String> heartbeats = new HashMap<>();

    private interface Endpoint {
        Object answer(Call call) throws ApiError;
    }

    /** An answer with an error code that the app knows. */
    static class ApiError extends Exception {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: its query and form or JSON body, and the signed-in user when a token is sent. */
    private class Call {
        final Map<String, String> params = new HashMap<>();
        final byte[] bytes;
        final String body;
        final String token;

        Call(HttpExchange exchange) throws IOException {
            parse(exchange.getRequestURI().getRawQuery());
            bytes = exchange.getRequestBody().readAllBytes();
            body = new String(bytes, StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String param(String name) throws ApiError {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new ApiError(400, "G_00000001", "Missing parameter " + name);
            }
            return value;
        }

        int intParam(String name) throws ApiError {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "G_00000001", "Bad parameter " + name);
            }
        }

        /** The signed-in user, or S_00000001 when the session token is missing or unknown. */
        JsonObject user() throws ApiError {
            JsonObject user = token == null ? null : sessions.get(token);
            if (user == null) {
                throw new ApiError(401, "S_00000001", "Your session has expired. Please log in again.");
            }
            return user;
        }

        String email() throws ApiError {
            return user().get("email").getAsString();
        }
    }

    private BackendServer(int port, Path dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        data = JsonParser.parseString(Files.readString(dataFile).replace("${base}", base)).getAsJsonObject();
        register();
        if (data.has("pictures")) {
            for (JsonElement picture : data.getAsJsonArray("pictures")) {
                images.add(Base64.getDecoder().decode(picture.getAsString()));
            }
        }
        server.createContext("/", this::handle);
        server.createContext("/membership/", new MembershipVerification());
        server.createContext("/ads/", new AdServer(base));
        server.createContext("/media/", new MediaFiles(this::media));
    }

    /** Starts a server on the loopback port (0 picks a free one) with the given data file. */
    public static BackendServer start(int port, Path dataFile) throws IOException {
        BackendServer backend = new BackendServer(port, dataFile);
        backend.server.start();
        return backend;
    }

    /** Starts a server on a free loopback port with the data file of stubs/. */
    public static BackendServer start() throws IOException {
        return start(0, Paths.get(DEFAULT_DATA));
    }

    /** The server, so that another endpoint can be mounted under its own path. */
    public HttpServer getHttpServer() {
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer backend = start(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA));
        System.out.println("Backend stand-in listening on " + backend.getBaseUrl());
    }

    private void register() {
        endpoints.put("POST /login", this::login);
        endpoints.put("POST /logout", call -> {
            call.user();
            devices.remove(call.token);
            sessions.remove(call.token);
            return success(true);
        });
        endpoints.put("GET /user/profile", call -> profile(call.user(), null));
        endpoints.put("POST /user/profile", this::editProfile);
        endpoints.put("POST /purchase/restore", this::restorePurchases);
        endpoints.put("GET /search/hot", call -> {
            JsonObject hot = new JsonObject();
            hot.add("hotSearch", data.get("hotSearch"));
            hot.add("audio", data.getAsJsonObject("languages").get("audio"));
            hot.add("subtitle", data.getAsJsonObject("languages").get("subtitle"));
            return hot;
        });
        endpoints.put("GET /search/autocomplete", this::autocomplete);
        endpoints.put("GET /search", this::search);
        endpoints.put("GET /favorites", call -> {
            JsonArray list = new JsonArray();
            for (int id : favourites.computeIfAbsent(call.email(), k -> new LinkedHashSet<>())) {
                list.add(summary(programme(id)));
            }
            return list;
        });
        endpoints.put("POST /favorites/add", call -> {
            String email = call.email();
            programme(call.intParam("programmeId"));
            return success(favourites.computeIfAbsent(email, k -> new LinkedHashSet<>()).add(call.intParam("programmeId")));
        });
        endpoints.put("POST /favorites/delete", call -> success(
                favourites.computeIfAbsent(call.email(), k -> new LinkedHashSet<>()).remove(call.intParam("programmeId"))));
        endpoints.put("GET /history", this::history);
        endpoints.put("POST /history", this::addHistory);
        endpoints.put("GET /video/download/list", this::downloadList);
        endpoints.put("POST /checkout/download", this::checkoutDownload);
        endpoints.put("POST /video/download/delete", call -> success(
                downloads.computeIfAbsent(call.email(), k -> new HashMap<>()).remove(call.intParam("videoId")) != null));
        endpoints.put("GET /video", this::video);
        endpoints.put("POST /checkout/video", call -> {
            checkEntitled(call, call.intParam("videoId"));
            return success(true);
        });
        endpoints.put("GET /programme", call -> summary(programme(call.intParam("programmeId"))));
        endpoints.put("GET /episodes", this::episodes);
        endpoints.put("GET /episode/next", this::nextEpisode);
        endpoints.put("GET /poster", this::poster);
        endpoints.put("POST /heartbeat/init", this::heartbeatBeat);
        endpoints.put("POST /heartbeat/ping", this::heartbeatBeat);
        endpoints.put("POST /media/heartbeat", this::heartbeat);
        registerAccount();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            Endpoint endpoint = endpoints.get(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            if (endpoint == null) {
                throw new ApiError(404, "G_00000404", "No such endpoint");
            }
            answer = endpoint.answer(new Call(exchange));
        } catch (ApiError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", e.code);
            error.addProperty("errorMessage", e.getMessage());
            answer = error;
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer
                : (answer instanceof String ? (String) answer : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/jpeg"
                : answer instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object login(Call call) throws ApiError {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("email").getAsString().equalsIgnoreCase(call.params.getOrDefault("email", ""))
                    && user.get("password").getAsString().equals(call.params.get("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                return profile(user, token);
            }
        }
        throw new ApiError(401, "A_00000001", "The email or the password is wrong.");
    }

    private JsonObject profile(JsonObject user, String token) {
        JsonObject profile = new JsonObject();
        if (token != null) {
            profile.addProperty("sessionToken", token);
        }
        JsonObject body = new JsonObject();
        body.add("customer", user.get("customer"));
        body.add("subscriptions", user.get("subscriptions"));
        profile.add("data", body);
        return profile;
    }

    private Object editProfile(Call call) throws ApiError {
        JsonObject user = call.user();
        JsonObject changes = JsonParser.parseString(call.body).getAsJsonObject();
        JsonObject customer = user.getAsJsonObject("customer");
        for (String key : changes.keySet()) {
            if (!List.of(EDITABLE).contains(key)) {
                throw new ApiError(400, "G_00000001", "The field " + key + " can't be changed");
            }
        }
        if (changes.has("contactEmail") && !changes.get("contactEmail").getAsString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "A_00000010", "The contact email is not valid.");
        }
        for (String key : changes.keySet()) {
            customer.add(key, changes.get(key));
        }
        return profile(user, null);
    }

    /** A purchase is restored when its token and product are among the data's store purchases. */
    private Object restorePurchases(Call call) throws ApiError {
        JsonObject user = call.user();
        boolean restored = false;
        for (JsonElement record : JsonParser.parseString(call.body).getAsJsonArray()) {
            for (JsonElement purchase : data.getAsJsonArray("purchases")) {
                JsonObject p = purchase.getAsJsonObject();
                JsonObject r = record.getAsJsonObject();
                if (p.get("purchaseToken").equals(r.get("purchaseToken")) && p.get("sku").equals(r.get("sku"))) {
                    user.getAsJsonArray("subscriptions").add(p.get("subscription"));
                    restored = true;
                }
            }
        }
        return success(restored);
    }

    private Object autocomplete(Call call) {
        String keyword = call.params.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("programmes")) {
            String name = element.getAsJsonObject().get("programmeName").getAsString();
            if (!keyword.isEmpty() && name.toLowerCase(Locale.ROOT).contains(keyword)) {
                names.add(name);
            }
        }
        return names;
    }

    /** Programmes whose name holds the keyword, or with type audio/subtitle, whose videos have that language. */
    private Object search(Call call) throws ApiError {
        String keyword = call.param("keyword").toLowerCase(Locale.ROOT);
        String type = call.params.get("type");
        String languages = "audio".equals(type) ? "audioLanguages" : "subtitle".equals(type) ? "videoSubtitles" : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("programmes")) {
            JsonObject programme = element.getAsJsonObject();
            if (languages == null ? programme.get("programmeName").getAsString().toLowerCase(Locale.ROOT).contains(keyword)
                    : hasLanguage(programme, languages, keyword)) {
                found.add(summary(programme));
            }
        }
        int page = call.params.containsKey("page") ? call.intParam("page") : 0;
        JsonObject result = new JsonObject();
        result.add("programme", gson.toJsonTree(found.subList(Math.min(found.size(), page * PAGE_SIZE),
                Math.min(found.size(), (page + 1) * PAGE_SIZE))));
        return result;
    }

    private boolean hasLanguage(JsonObject programme, String field, String language) {
        for (JsonElement episode : programme.getAsJsonArray("episodes")) {
            for (JsonElement track : video(episode.getAsJsonObject().get("videoId").getAsInt()).getAsJsonArray(field)) {
                String code = track.isJsonObject() ? track.getAsJsonObject().get("subtitleLanguage").getAsString() : track.getAsString();
                if (code.equalsIgnoreCase(language)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Object history(Call call) throws ApiError {
        Map<Integer, JsonObject> seen = history.computeIfAbsent(call.email(), k -> new LinkedHashMap<>());
        Set<Integer> episodes = new LinkedHashSet<>();
        for (JsonElement episode : programme(call.intParam("programmeId")).getAsJsonArray("episodes")) {
            episodes.add(episode.getAsJsonObject().get("episodeId").getAsInt());
        }
        // The episode watched last comes first.
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<Integer, JsonObject> entry : seen.entrySet()) {
            if (episodes.contains(entry.getKey())) {
                list.add(0, entry.getValue());
            }
        }
        return list;
    }

    private Object addHistory(Call call) throws ApiError {
        String email = call.email();
        JsonObject body = JsonParser.parseString(call.body).getAsJsonObject();
        JsonObject episode = episode(body.get("episodeId").getAsInt());
        JsonObject entry = new JsonObject();
        for (String key : new String[]{"episodeId", "episodeNo", "episodeName", "videoId", "synopsis", "duration"}) {
            entry.add(key, episode.get(key));
        }
        entry.add("lastViewDuration", body.get("lastViewDuration"));
        Map<Integer, JsonObject> seen = history.computeIfAbsent(email, k -> new LinkedHashMap<>());
        seen.remove(body.get("episodeId").getAsInt());
        seen.put(body.get("episodeId").getAsInt(), entry);
        return success(true);
    }

    private Object downloadList(Call call) throws ApiError {
        Map<Integer, Long> mine = downloads.computeIfAbsent(call.email(), k -> new HashMap<>());
        JsonArray list = new JsonArray();
        for (JsonElement element : programme(call.intParam("programmeId")).getAsJsonArray("episodes")) {
            JsonObject episode = element.getAsJsonObject();
            Long expiry = mine.get(episode.get("videoId").getAsInt());
            if (expiry != null) {
                JsonObject entry = new JsonObject();
                entry.add("episodeId", episode.get("episodeId"));
                entry.add("videoId", episode.get("videoId"));
                entry.addProperty("expiryTime", expiry);
                entry.addProperty("episodeStatus", "enable");
                list.add(entry);
            }
        }
        return list;
    }

    private Object checkoutDownload(Call call) throws ApiError {
        int videoId = call.intParam("videoId");
        checkEntitled(call, videoId);
        long expiry = System.currentTimeMillis() / 1000 + DOWNLOAD_PERIOD_SECONDS;
        downloads.computeIfAbsent(call.email(), k -> new HashMap<>()).put(videoId, expiry);
        return success(true);
    }

    /** The video with the streams of the asked quality (all for "auto") and a heartbeat token. */
    private Object video(Call call) throws ApiError {
        int videoId = call.intParam("videoId");
        checkEntitled(call, videoId);
        JsonObject video = video(videoId).deepCopy();
        String quality = call.params.getOrDefault("quality", "auto");
        if (!"auto".equals(quality)) {
            JsonArray paths = new JsonArray();
            for (JsonElement path : video.getAsJsonArray("videoPaths")) {
                if (quality.equals(path.getAsJsonObject().get("profile").getAsString())) {
                    paths.add(path);
                }
            }
            video.add("videoPaths", paths);
        }
        String heartbeat = UUID.randomUUID().toString();
        heartbeats.put(heartbeat, call.token);
        video.addProperty("heartbeatToken", heartbeat);
        return video;
    }

    /**
     * A free episode or a programme of a free library plays for anyone; otherwise the user must be
     * signed in (S_00000001) and subscribed to one of the programme's libraries (S_00001003).
     */
    private void checkEntitled(Call call, int videoId) throws ApiError {
        for (JsonElement p : data.getAsJsonArray("programmes")) {
            for (JsonElement e : p.getAsJsonObject().getAsJsonArray("episodes")) {
                if (e.getAsJsonObject().get("videoId").getAsInt() != videoId) {
                    continue;
                }
                Set<String> libs = new LinkedHashSet<>();
                for (JsonElement lib : p.getAsJsonObject().getAsJsonArray("libs")) {
                    libs.add(lib.getAsJsonObject().get("id").getAsString());
                }
                if (e.getAsJsonObject().get("free").getAsBoolean() || isAnyFree(libs)) {
                    return;
                }
                for (JsonElement subscription : call.user().getAsJsonArray("subscriptions")) {
                    JsonObject s = subscription.getAsJsonObject();
                    if ("active".equalsIgnoreCase(s.get("status").getAsString())) {
                        for (JsonElement lib : s.getAsJsonArray("lib")) {
                            if (libs.contains(lib.getAsString())) {
                                return;
                            }
                        }
                    }
                }
                throw new ApiError(403, "S_00001003", "This episode needs a subscription.");
            }
        }
        throw new ApiError(404, "G_00000012", "No such video");
    }

    private boolean isAnyFree(Set<String> libIds) {
        for (JsonElement lib : data.getAsJsonArray("libs")) {
            JsonObject l = lib.getAsJsonObject();
            if (libIds.contains(l.get("id").getAsString()) && "free".equals(l.get("libType").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * NORMAL while the member's devices that beat within two intervals stay within the account's
     * limit; a further device gets USAGE_EXCEED_LIMIT, an unknown member KICK_OUT.
     */
    private Object heartbeat(Call call) throws ApiError {
        String token = call.param("memberToken");
        JsonObject user = sessions.get(token);
        if (user == null) {
            return "KICK_OUT";
        }
        long now = System.currentTimeMillis();
        long window = 2 * Long.parseLong(call.param("interval"));
        Map<String, Long> active = devices.computeIfAbsent(token, k -> new HashMap<>());
        active.values().removeIf(last -> now - last > window);
        String uuid = call.param("uuid");
        if (!active.containsKey(uuid) && active.size() >= user.get("maxDevices").getAsInt()) {
            return "USAGE_EXCEED_LIMIT";
        }
        active.put(uuid, now);
        return "NORMAL";
    }

    // ---- Account: where the device is, profile pictures (the data's base64 "pictures", then uploads),
    // password, watch history ----

    private final List<byte[]> images = new ArrayList<>();

    private void registerAccount() {
        endpoints.put("POST /user/profile/image", this::uploadImage);
        endpoints.put("GET /image", call -> {
            int id = call.intParam("id");
            if (id < 0 || id >= images.size()) {
                throw new ApiError(404, "G_00000012", "No such image");
            }
            return images.get(id);
        });
        endpoints.put("POST /user/password", this::changePassword);
        endpoints.put("GET /geo", call -> data.get("geo"));
        endpoints.put("GET /history/recent", call -> {
            List<JsonObject> seen = new ArrayList<>(history.computeIfAbsent(call.email(), k -> new LinkedHashMap<>()).values());
            JsonArray list = new JsonArray();
            for (int i = seen.size() - 1; i >= 0; i--) {
                list.add(seen.get(i));
            }
            return list;
        });
    }

    /** Keeps the uploaded picture (the body) and points the customer's avatar or cover field at it. */
    private Object uploadImage(Call call) throws ApiError {
        JsonObject user = call.user();
        String field = call.param("field");
        if (!field.equals("profileThumbnailImage") && !field.equals("profileFullBackground")) {
            throw new ApiError(400, "G_00000001", "The field " + field + " is no picture");
        }
        if (call.bytes.length == 0) {
            throw new ApiError(400, "G_00000001", "The picture is empty");
        }
        images.add(call.bytes);
        user.getAsJsonObject("customer").addProperty(field, getBaseUrl() + "image?id=" + (images.size() - 1));
        return profile(user, null);
    }

    /** Changes the password when the current one is given right. */
    private Object changePassword(Call call) throws ApiError {
        JsonObject user = call.user();
        if (!user.get("password").getAsString().equals(call.param("oldPassword"))) {
            throw new ApiError(400, "A_00000002", "The current password is wrong.");
        }
        user.addProperty("password", call.param("newPassword"));
        return success(true);
    }

    /** One page (offset, limit) of the programme's episodes. */
    private Object episodes(Call call) throws ApiError {
        JsonArray all = programme(call.intParam("programmeId")).getAsJsonArray("episodes");
        int offset = call.params.containsKey("offset") ? call.intParam("offset") : 0;
        int limit = call.params.containsKey("limit") ? call.intParam("limit") : PAGE_SIZE;
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    /** The episode after the given one, or S_00000008 after the last. */
    private Object nextEpisode(Call call) throws ApiError {
        JsonArray all = programme(call.intParam("programmeId")).getAsJsonArray("episodes");
        for (int i = 0; i < all.size() - 1; i++) {
            if (all.get(i).getAsJsonObject().get("episodeId").getAsInt() == call.intParam("episodeId")) {
                return all.get(i + 1);
            }
        }
        throw new ApiError(404, "S_00000008", "There is no next episode.");
    }

    /** The data's campaigns that unlock any of the given libraries (comma-separated ids). */
    private Object poster(Call call) throws ApiError {
        List<String> libIds = List.of(call.param("libIds").split(","));
        JsonArray campaigns = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("campaigns")) {
            for (JsonElement lib : element.getAsJsonObject().getAsJsonArray("libs")) {
                if (libIds.contains(lib.getAsString())) {
                    campaigns.add(element);
                    break;
                }
            }
        }
        JsonObject body = new JsonObject();
        body.add("campaigns", campaigns);
        JsonObject reply = new JsonObject();
        reply.add("data", body);
        return reply;
    }

    /** A heartbeat of a video checked out in this session: success, or H_00000101 for an unknown token. */
    private Object heartbeatBeat(Call call) throws ApiError {
        call.user();
        if (!call.token.equals(heartbeats.get(call.param("heartbeatToken")))) {
            throw new ApiError(403, "H_00000101", "This video is playing on another device.");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", "true");
        return reply;
    }

    private JsonObject programme(int id) throws ApiError {
        for (JsonElement element : data.getAsJsonArray("programmes")) {
            if (element.getAsJsonObject().get("programmeId").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        throw new ApiError(404, "G_00000012", "No such programme");
    }

    private JsonObject episode(int id) throws ApiError {
        for (JsonElement p : data.getAsJsonArray("programmes")) {
            for (JsonElement e : p.getAsJsonObject().getAsJsonArray("episodes")) {
                if (e.getAsJsonObject().get("episodeId").getAsInt() == id) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw new ApiError(404, "G_00000012", "No such episode");
    }

    private JsonObject video(int id) {
        for (JsonElement element : data.getAsJsonArray("videos")) {
            if (element.getAsJsonObject().get("videoId").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        throw new IllegalStateException("The data file has no video " + id);
    }

    // ---- Media files: the data's video and subtitle URLs, for downloads ----

    private static final int MEDIA_CHUNK = 16 * 1024;

    /**
     * Serves each video path and subtitle path of the data file: a generated media file (an MP4
     * "ftyp" box and filler, 256 KB for "high", 128 KB otherwise, the same bytes on every call) that
     * honours HEAD and a "Range: bytes=N-" request, or a WebVTT file with one cue. Media goes out in 16 KB
     * chunks 20 ms apart, as a paced origin would, so that a download can stop part way. Other paths
     * under /media/ (the heartbeat) go to the endpoints.
     */
    private void media(HttpExchange exchange) throws IOException {
        String url = getBaseUrl() + exchange.getRequestURI().getPath().substring(1);
        byte[] body = null;
        String type = null;
        for (JsonElement element : data.getAsJsonArray("videos")) {
            JsonObject video = element.getAsJsonObject();
            for (JsonElement path : video.getAsJsonArray("videoPaths")) {
                if (url.equals(path.getAsJsonObject().get("url").getAsString())) {
                    body = mediaFile(video.get("videoId").getAsInt(), path.getAsJsonObject().get("profile").getAsString());
                    type = "video/mp4";
                }
            }
            for (JsonElement subtitle : video.getAsJsonArray("videoSubtitles")) {
                if (url.equals(subtitle.getAsJsonObject().get("subtitlePath").getAsString())) {
                    body = ("WEBVTT\n\n00:00:01.000 --> 00:00:04.000\nVideo " + video.get("videoId").getAsInt() + " ("
                            + subtitle.getAsJsonObject().get("subtitleLanguage").getAsString() + ")\n").getBytes(StandardCharsets.UTF_8);
                    type = "text/vtt";
                }
            }
        }
        if (body == null && !"HEAD".equals(exchange.getRequestMethod())) {
            handle(exchange);
            return;
        } else if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        exchange.getResponseHeaders().set("Content-Type", type);
        if (from >= body.length && from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = from; at < body.length; at += MEDIA_CHUNK) {
                out.write(body, at, Math.min(MEDIA_CHUNK, body.length - at));
                out.flush();
                if ("video/mp4".equals(type)) {
                    Thread.sleep(20);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] mediaFile(int videoId, String profile) {
        byte[] file = new byte[("high".equals(profile) ? 256 : 128) * 1024];
        byte[] ftyp = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, file, 0, ftyp.length);
        int free = file.length - ftyp.length;
        byte[] header = {(byte) (free >>> 24), (byte) (free >>> 16), (byte) (free >>> 8), (byte) free, 'f', 'r', 'e', 'e'};
        System.arraycopy(header, 0, file, ftyp.length, header.length);
        for (int i = ftyp.length + header.length; i < file.length; i++) {
            file[i] = (byte) (videoId + i);
        }
        return file;
    }

    /** A programme without its episode list, as lists show it. */
    private static JsonObject summary(JsonObject programme) {
        JsonObject copy = programme.deepCopy();
        copy.remove("episodes");
        return copy;
    }

    private static JsonObject success(boolean success) {
        JsonObject body = new JsonObject();
        body.addProperty("success", success);
        JsonObject reply = new JsonObject();
        reply.add("data", body);
        return reply;
    }
}
