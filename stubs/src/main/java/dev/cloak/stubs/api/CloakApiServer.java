/* Stand-in for the Cloak API service: a small JDK HttpServer answering every route CloakApi calls,
   with users, capes and textures from stubs/api/data.json and all state in memory. Every user is
   unpaid; only setPremium (a test's own call) changes that. */
package dev.cloak.stubs.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloakApiServer {
    private static final Pattern EQUIP = Pattern.compile("POST /me/capes/([0-9a-fA-F-]{36})/equip");
    private static final Pattern FAVORITE = Pattern.compile("(POST|DELETE) /me/favorites/([0-9a-fA-F-]{36})");
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final byte[] PNG = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final Map<String, byte[]> textures = new HashMap<>();
    private final Map<String, JsonObject> capes = new LinkedHashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> codes = new HashMap<>(), tokens = new HashMap<>();
    private final Set<String> challenges = new HashSet<>();
    private volatile int failResolve;

    private static final class User {
        String id, username, equipped;
        boolean premium;
        JsonObject skin, cosmetics;
        final Map<String, String> accounts = new LinkedHashMap<>();
        final Set<String> favorites = new LinkedHashSet<>();
        final List<String> uploads = new ArrayList<>();
    }

    private static final class Fail extends RuntimeException {
        final int status;
        final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private CloakApiServer(int port) throws IOException {
        JsonObject data;
        try (InputStream in = resource("data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("capes")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.has("kind")) c.addProperty("kind", "premade");
            if (!c.has("creator")) c.addProperty("creator", "Cloak Team");
            texture(c, load(c.remove("texture").getAsString()));
            capes.put(c.get("id").getAsString().toLowerCase(), c);
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsString();
            u.username = o.get("username").getAsString();
            u.equipped = o.has("equipped") ? o.get("equipped").getAsString() : null;
            for (JsonElement c : list(o, "codes")) codes.put(normalize(c.getAsString()), u);
            for (JsonElement f : list(o, "favorites")) u.favorites.add(f.getAsString());
            for (JsonElement a : list(o, "accounts"))
                u.accounts.put(a.getAsJsonObject().get("uuid").getAsString().toLowerCase(), a.getAsJsonObject().get("username").getAsString());
            u.skin = withHash(o.getAsJsonObject("skin"));
            u.cosmetics = o.getAsJsonObject("cosmetics");
            if (u.cosmetics != null) u.cosmetics.entrySet().forEach(c -> withHash(c.getValue().getAsJsonObject()));
            users.add(u);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on the port (0 picks a free one). */
    public static CloakApiServer start(int port) {
        try { return new CloakApiServer(port); } catch (IOException e) { throw new IllegalStateException("Cannot start the Cloak API stand-in", e); }
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(System.getProperty("port", args.length > 0 ? args[0] : "8765"));
        System.out.println("Cloak API stand-in on http://localhost:" + start(port).port());
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    /** The only way a user becomes premium: a test's own call. */
    public synchronized void setPremium(String username, boolean premium) {
        users.stream().filter(u -> u.username.equalsIgnoreCase(username)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No user " + username)).premium = premium;
    }

    /** Makes /capes/resolve answer with this status (0 answers normally). */
    public void failResolveWith(int status) { failResolve = status; }

    private static InputStream resource(String name) throws IOException {
        InputStream in = CloakApiServer.class.getResourceAsStream("/stubs/api/" + name);
        if (in == null) throw new IOException("Missing stubs/api/" + name);
        return in;
    }

    private static List<JsonElement> list(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key).asList() : List.of();
    }

    private static String normalize(String code) {
        return code == null ? "" : code.replaceAll("[-\\s]", "").toUpperCase(Locale.ROOT);
    }

    private String load(String file) throws IOException {
        try (InputStream in = resource(file)) { return store(in.readAllBytes()); }
    }

    private String store(byte[] png) {
        try {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
            textures.put(hash, png);
            return hash;
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private JsonObject withHash(JsonObject o) {
        if (o != null) try { o.addProperty("hash", load(o.remove("texture").getAsString())); } catch (IOException e) { throw new IllegalStateException(e); }
        return o;
    }

    private void texture(JsonObject c, String hash) {
        ByteBuffer ihdr = ByteBuffer.wrap(textures.get(hash), 16, 8);
        c.addProperty("hash", hash);
        c.addProperty("width", ihdr.getInt());
        c.addProperty("height", ihdr.getInt());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port());
            if (ex.getRequestMethod().equals("GET") && path.matches("/textures/[0-9a-f]{64}\\.png")) {
                byte[] png = textures.get(path.substring(10, 74));
                if (png == null) throw new Fail(404, "not_found", "No such texture.");
                reply(ex, 200, "image/png", png);
                return;
            }
            if (!path.startsWith("/api/v1/")) throw new Fail(404, "not_found", "No such route.");
            JsonElement out;
            synchronized (this) { out = route(ex, ex.getRequestMethod() + " " + path.substring(7), body, base); }
            reply(ex, 200, "application/json", new Gson().toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException x) {
            Fail f = x instanceof Fail fail ? fail : new Fail(500, "internal", String.valueOf(x));
            JsonObject e = new JsonObject(), d = new JsonObject();
            d.addProperty("code", f.code);
            d.addProperty("message", f.getMessage());
            e.add("error", d);
            reply(ex, f.status, "application/json", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private JsonElement route(HttpExchange ex, String route, byte[] body, String base) {
        switch (route) {
            case "GET /": return obj("service", "cloak-api");
            case "POST /capes/resolve": return resolve(json(body), base);
            case "GET /catalog/capes": {
                String query = ex.getRequestURI().getQuery(), category = null;
                if (query != null) for (String kv : query.split("&")) if (kv.startsWith("category=")) category = kv.substring(9);
                JsonArray list = new JsonArray();
                for (JsonObject c : capes.values())
                    if (c.get("kind").getAsString().equals("premade") && (category == null || category.equalsIgnoreCase(str(c, "category"))))
                        list.add(cape(c, base));
                JsonObject o = obj("total", list.size());
                o.add("capes", list);
                return o;
            }
            case "POST /minecraft/challenge": {
                String id = UUID.randomUUID().toString();
                challenges.add(id);
                return obj("challengeId", id, "serverId", Long.toHexString(RANDOM.nextLong()), "mojangVerification", false);
            }
            case "POST /minecraft/link": return link(json(body));
        }
        if (!route.matches("\\w+ /(me|devices)(/.*)?")) throw new Fail(404, "not_found", "No such route.");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        User u = tokens.get(token);
        if (u == null) throw new Fail(401, "unauthorized", "Invalid or revoked device token.");
        switch (route) {
            case "GET /me": {
                JsonObject me = obj("id", u.id, "username", u.username, "premium", u.premium);
                JsonArray accounts = new JsonArray();
                u.accounts.keySet().forEach(id -> accounts.add(account(u, id)));
                me.add("minecraftAccounts", accounts);
                JsonObject o = new JsonObject();
                o.add("user", me);
                return o;
            }
            case "GET /me/capes": {
                JsonObject o = obj("premium", u.premium), equipped = new JsonObject();
                o.add("uploads", capes(u.uploads, base));
                o.add("favorites", capes(u.favorites, base));
                o.add("favoriteIds", new Gson().toJsonTree(u.favorites));
                if (u.equipped != null) u.accounts.keySet().forEach(id -> equipped.addProperty(id, u.equipped));
                o.add("equipped", equipped);
                return o;
            }
            case "POST /me/capes": return upload(ex, u, body, base);
            case "POST /me/capes/unequip": u.equipped = null; return obj("ok", true);
            case "POST /devices/rotate": tokens.remove(token); return obj("deviceToken", newToken(u));
            case "POST /devices/logout": tokens.remove(token); return obj("ok", true);
        }
        Matcher m = EQUIP.matcher(route);
        if (m.matches()) {
            JsonObject c = owned(u, m.group(1));
            if (c.has("premium") && c.get("premium").getAsBoolean() && !u.premium)
                throw new Fail(402, "premium_required", "This cape needs Cloak Premium.");
            u.equipped = str(c, "id");
            return obj("ok", true, "equippedCapeId", u.equipped);
        }
        m = FAVORITE.matcher(route);
        if (!m.matches()) throw new Fail(404, "not_found", "No such route.");
        String id = str(owned(u, m.group(2)), "id");
        if (m.group(1).equals("POST")) u.favorites.add(id); else u.favorites.remove(id);
        return obj("ok", true);
    }

    private JsonObject resolve(JsonObject req, String base) {
        if (failResolve != 0) throw new Fail(failResolve, "unavailable", "Resolve is switched off by the test.");
        JsonObject players = new JsonObject(), skins = new JsonObject(), cosmetics = new JsonObject();
        for (JsonElement e : list(req, "uuids")) {
            String id = e.getAsString().toLowerCase();
            User u = users.stream().filter(x -> x.accounts.containsKey(id)).findFirst().orElse(null);
            if (u == null) continue;
            JsonObject c = u.equipped == null ? null : capes.get(u.equipped);
            if (c != null) {
                JsonObject r = obj("capeId", str(c, "id"), "textureUrl", url(base, str(c, "hash")));
                for (String k : List.of("hash", "animated", "frameCount", "frameTimeMs")) if (c.has(k)) r.add(k, c.get(k));
                players.add(id, r);
            }
            if (u.skin != null) skins.add(id, withUrl(u.skin, base));
            if (u.cosmetics != null) {
                JsonObject worn = new JsonObject();
                u.cosmetics.entrySet().forEach(w -> worn.add(w.getKey(), withUrl(w.getValue().getAsJsonObject(), base)));
                cosmetics.add(id, worn);
            }
        }
        JsonObject o = obj("ttl", 120);
        o.add("players", players);
        o.add("skins", skins);
        o.add("cosmetics", cosmetics);
        return o;
    }

    private JsonObject link(JsonObject req) {
        if (!challenges.remove(str(req, "challengeId"))) throw new Fail(400, "invalid_challenge", "Unknown or expired challenge.");
        String uuid = str(req, "uuid"), name = str(req, "username");
        if (uuid == null || name == null) throw new Fail(400, "bad_request", "uuid and username are required.");
        User u = codes.remove(normalize(str(req, "code")));
        if (u == null) throw new Fail(400, "invalid_code", "That link code is invalid or has already been used.");
        String id = uuid.toLowerCase();
        users.forEach(x -> x.accounts.remove(id));
        u.accounts.put(id, name);
        JsonObject o = obj("deviceToken", newToken(u), "deviceId", UUID.randomUUID().toString());
        o.add("minecraft", account(u, id));
        return o;
    }

    private JsonObject upload(HttpExchange ex, User u, byte[] body, String base) {
        if (!u.premium) throw new Fail(402, "premium_required", "Uploading capes needs Cloak Premium.");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) throw new Fail(400, "bad_request", "Expected multipart/form-data.");
        Map<String, String> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + type.substring(b + 9)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (m.find() && part.endsWith("\r\n")) parts.put(m.group(1), part.substring(head + 4, part.length() - 2));
        }
        byte[] file = parts.getOrDefault("file", "").getBytes(StandardCharsets.ISO_8859_1);
        if (file.length < 24 || !Arrays.equals(Arrays.copyOf(file, 8), PNG)) throw new Fail(400, "invalid_file", "Upload a PNG cape texture.");
        String name = new String(parts.getOrDefault("name", "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
        String id = UUID.randomUUID().toString();
        JsonObject c = obj("id", id, "name", name.isEmpty() ? "Custom cape" : name, "description", "", "kind", "custom",
            "category", "custom", "creator", u.username, "animated", false, "frameCount", 1, "frameTimeMs", 100);
        texture(c, store(file));
        capes.put(id, c);
        u.uploads.add(id);
        JsonObject o = new JsonObject();
        o.add("cape", cape(c, base));
        return o;
    }

    /** A cape the user may use: any premade cape, or one of their own uploads; else 404. */
    private JsonObject owned(User u, String id) {
        JsonObject c = capes.get(id.toLowerCase());
        if (c == null || c.get("kind").getAsString().equals("custom") && !u.uploads.contains(str(c, "id")))
            throw new Fail(404, "cape_not_found", "No such cape.");
        return c;
    }

    private JsonObject account(User u, String uuid) {
        return obj("uuid", uuid, "username", u.accounts.get(uuid), "equippedCapeId", u.equipped);
    }

    private String newToken(User u) {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        String token = "cloak_dt_" + HexFormat.of().formatHex(b);
        tokens.put(token, u);
        return token;
    }

    private JsonArray capes(Collection<String> ids, String base) {
        JsonArray a = new JsonArray();
        ids.stream().map(capes::get).filter(Objects::nonNull).forEach(c -> a.add(cape(c, base)));
        return a;
    }

    private static JsonObject cape(JsonObject c, String base) {
        JsonObject o = withUrl(c, base);
        o.add("thumbnailUrl", o.get("textureUrl"));
        return o;
    }

    private static JsonObject withUrl(JsonObject o, String base) {
        JsonObject c = o.deepCopy();
        c.addProperty("textureUrl", url(base, str(o, "hash")));
        return c;
    }

    private static String url(String base, String hash) { return base + "/textures/" + hash + ".png"; }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject json(byte[] body) {
        try { return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (RuntimeException e) { throw new Fail(400, "bad_request", "Expected a JSON object."); }
    }

    /** A JSON object from key, value pairs; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof String s) o.addProperty((String) kv[i], s);
            else if (v instanceof Number n) o.addProperty((String) kv[i], n);
            else if (v instanceof Boolean b) o.addProperty((String) kv[i], b);
        }
        return o;
    }
}
