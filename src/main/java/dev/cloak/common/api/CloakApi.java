/*
 * Wraps the CloakMC HTTP API. Each public call builds a request through builder or json, which add
 * the current base URL plus "/api/v1" and identifying headers, and for authenticated calls the
 * bearer token. The request then goes to send, which passes status, body and Retry-After to parse;
 * parse yields the decoded model or throws ApiException. probe and download skip send and handle
 * their own responses. Base URL and token are read through suppliers on every request, so changes
 * apply without rebuilding the client.
 */
package dev.cloak.common.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Cloak API client: 5s connect / 8s request timeouts, bounded texture
 * downloads and exhaustive error mapping. All calls complete asynchronously
 * on the client's own HTTP executor.
 */
public class CloakApi {
    /**
     * A single Gson instance is reused by json() and parse; Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();
    /**
     * Default per-request timeout set in builder; probe, download and upload set their own 5, 15
     * and 30 seconds instead.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(8);
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes; download fails as soon as the received body grows past
     * this.
     */
    private static final int MAX_TEXTURE_BYTES = 8 * 1024 * 1024;

    private final HttpClient http;
    private final Supplier<String> baseUrl;
    /**
     * The supplier may return null, in which case builder leaves out the Authorization header and
     * send fails /me and /devices/ calls locally.
     */
    private final Supplier<String> token;
    private final String userAgent;
    private final String modVersion;
    private final String mcVersion;

    public CloakApi(Supplier<String> baseUrl, Supplier<String> token, String modVersion, String mcVersion) {
        // One small dedicated daemon pool per instance.
        this(baseUrl, token, modVersion, mcVersion,
            Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "Cloak-HTTP"); t.setDaemon(true); return t; }));
    }

    public CloakApi(Supplier<String> baseUrl, Supplier<String> token, String modVersion, String mcVersion,
                    Executor executor) {
        // The NORMAL redirect policy follows redirects except from https to http; the given
        // executor runs the client's asynchronous work.
        this.http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .executor(executor)
            .build();
        this.baseUrl = baseUrl;
        this.token = token;
        this.modVersion = modVersion;
        this.mcVersion = mcVersion;
        // For example, modVersion "1.2.0" and mcVersion "1.20.1" give "CloakMC/1.2.0 (Minecraft
        // 1.20.1)".
        this.userAgent = "CloakMC/" + modVersion + " (Minecraft " + mcVersion + ")";
    }

    // ────────────────────────────────────────────────────────────────────────
    // Discovery

    /**
     * Verify the given base URL points at a CloakMC API.
     */
    public CompletableFuture<Boolean> probe(String base) {
        HttpRequest req;
        try {
            // Uses the argument rather than the baseUrl supplier, so a candidate URL can be
            // checked without changing the configured one.
            req = HttpRequest.newBuilder(URI.create(base + "/api/v1/"))
                .timeout(Duration.ofSeconds(5))
                .header("User-Agent", userAgent)
                .GET().build();
        } catch (IllegalArgumentException e) {
            // A malformed base, or one that is not http or https, is no API either.
            return CompletableFuture.completedFuture(false);
        }
        // handle turns every outcome into a plain boolean: a transport error, any status other
        // than 200, or a body without "cloak-api" all complete with false, never exceptionally.
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .handle((res, err) -> err == null && res.statusCode() == 200
                && res.body().contains("cloak-api"));
    }

    // ────────────────────────────────────────────────────────────────────────
    // Reads

    public CompletableFuture<ApiModels.ResolveResponse> resolve(Collection<UUID> uuids) {
        JsonObject body = new JsonObject();
        JsonArray arr = new JsonArray();
        // Each UUID is sent in its 36-character string form; an empty collection sends "uuids":
        // [].
        for (UUID u : uuids) arr.add(u.toString());
        body.add("uuids", arr);
        return send(json("POST", "/capes/resolve", body, false), ApiModels.ResolveResponse.class);
    }

    public CompletableFuture<ApiModels.CatalogResponse> catalog(String category) {
        // URLEncoder uses form encoding, so "hats & more" becomes "&category=hats+%26+more"; null
        // adds no filter, and only one page of up to 100 entries is requested.
        String q = category == null ? "" : "&category=" + URLEncoder.encode(category, StandardCharsets.UTF_8);
        return send(builder("/catalog/capes?pageSize=100" + q, false).GET().build(), ApiModels.CatalogResponse.class);
    }

    /**
     * Download a texture. Only the configured API host and the official
     * CloakMC hosts are accepted, on the API's scheme (SSRF guard); 8MB cap enforced.
     */
    public CompletableFuture<byte[]> download(String url) {
        URI uri;
        try {
            uri = URI.create(url);
            // The allowed host set is rebuilt on each call from the current base URL, and hosts
            // are lowercased on both sides for a case-insensitive match.
            URI api = URI.create(baseUrl.get());
            Set<String> hosts = new HashSet<>(List.of(
                api.getHost().toLowerCase(),
                URI.create("https://capes-main.example").getHost(),
                URI.create("https://capes-mirror.example").getHost()));
            if (uri.getHost() == null || !hosts.contains(uri.getHost().toLowerCase())
                    || !uri.getScheme().equals(api.getScheme())) {
                return CompletableFuture.failedFuture(new ApiException(400, "bad_url",
                    "Refusing to download from an unexpected host.", 0));
            }
        } catch (IllegalArgumentException e) {
            // URI.create throws IllegalArgumentException for a malformed string, whether it is the
            // texture URL or the configured base.
            return CompletableFuture.failedFuture(new ApiException(400, "bad_url", "Malformed texture URL.", 0));
        }
        HttpRequest req = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(15))
            .header("User-Agent", userAgent)
            .GET().build();
        // The body is streamed rather than buffered whole, so the size cap can stop reading a body
        // that is too large.
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofInputStream())
            .handle((res, err) -> {
                // An exception thrown inside handle completes the returned future exceptionally,
                // wrapped in a CompletionException.
                if (err != null) throw ApiException.network(err);
                if (res.statusCode() != 200) throw new ApiException(res.statusCode(), "http_" + res.statusCode(), "Texture download failed.", 0);
                try (InputStream in = res.body()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[16384];
                    int n;
                    // read returns -1 at end of stream. The cap is checked after each chunk, so
                    // memory stays within one 16 KiB buffer of the limit; exactly 8,388,608 bytes
                    // still succeeds.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        if (out.size() > MAX_TEXTURE_BYTES) throw new ApiException(413, "too_large", "Texture is too large.", 0);
                    }
                    return out.toByteArray();
                } catch (IOException e) {
                    // An IOException while reading or closing the stream is reported the same way
                    // as a transport failure.
                    throw ApiException.network(e);
                }
            });
    }

    // ────────────────────────────────────────────────────────────────────────
    // Auth / pairing

    public CompletableFuture<ApiModels.Challenge> challenge() {
        // Unauthenticated; the request body is the empty JSON object "{}".
        return send(json("POST", "/minecraft/challenge", new JsonObject(), false), ApiModels.Challenge.class);
    }

    public CompletableFuture<ApiModels.LinkResponse> link(String code, String challengeId,
                                                          String username, UUID uuid, String deviceName) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("challengeId", challengeId);
        body.addProperty("username", username);
        // The uuid field is only present when a UUID is given; the other fields are always added.
        if (uuid != null) body.addProperty("uuid", uuid.toString());
        body.addProperty("deviceName", deviceName);
        body.addProperty("modVersion", modVersion);
        body.addProperty("minecraftVersion", mcVersion);
        return send(json("POST", "/minecraft/link", body, false), ApiModels.LinkResponse.class);
    }

    // ────────────────────────────────────────────────────────────────────────
    // Authenticated

    public CompletableFuture<ApiModels.MeResponse> me() {
        // Authenticated; with no stored token this fails at once with status 401 and code
        // "not_linked", with no request sent.
        return send(builder("/me", true).GET().build(), ApiModels.MeResponse.class);
    }

    public CompletableFuture<ApiModels.MyCapesResponse> myCapes() {
        return send(builder("/me/capes", true).GET().build(), ApiModels.MyCapesResponse.class);
    }

    public CompletableFuture<JsonObject> equip(String capeId) {
        // capeId is interpolated into the path — validate it looks like a Cloak
        // UUID so a crafted value can't traverse the path (e.g. "..").
        return send(json("POST", "/me/capes/" + safeId(capeId) + "/equip", new JsonObject(), true), JsonObject.class);
    }

    public CompletableFuture<JsonObject> unequip() {
        return send(json("POST", "/me/capes/unequip", new JsonObject(), true), JsonObject.class);
    }

    public CompletableFuture<JsonObject> favorite(String capeId, boolean add) {
        String path = "/me/favorites/" + safeId(capeId);
        // Adding a favourite POSTs an empty JSON body; removing one sends DELETE with no body to
        // the same path.
        HttpRequest req = add
            ? json("POST", path, new JsonObject(), true)
            : builder(path, true).DELETE().build();
        return send(req, JsonObject.class);
    }

    public CompletableFuture<ApiModels.UploadResponse> upload(byte[] png, String filename, String name) {
        // The boundary is "----cloak" followed by 32 hex characters, so it differs on every
        // upload.
        String boundary = "----cloak" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Strip line breaks, quotes and the boundary so a crafted cape name can't
        // inject extra multipart fields or headers into the request body.
        String cleanName = name.replaceAll("[\\r\\n\"]", " ").replace(boundary, "").trim();
        try {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n"
                + cleanName + "\r\n").getBytes(StandardCharsets.UTF_8));
            // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so
            // "my cape!.GIF" turns into "my_cape_.GIF".
            String safeName = filename.replaceAll("[^A-Za-z0-9._-]", "_");
            // The MIME type is chosen from the cleaned name, case-insensitively: a ".gif" ending
            // gives image/gif and anything else image/png.
            String mime = safeName.toLowerCase(Locale.ROOT).endsWith(".gif") ? "image/gif" : "image/png";
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + safeName
                + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // The image bytes go in unchanged between the part headers and the closing delimiter,
            // which ends with "--".
            body.write(png);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // ByteArrayOutputStream inherits write(byte[]) from OutputStream, which declares
            // IOException, hence this branch.
            return CompletableFuture.failedFuture(e);
        }
        // This timeout call replaces the 8-second default set in builder, because the later value
        // wins.
        HttpRequest req = builder("/me/capes", true)
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
            .build();
        return send(req, ApiModels.UploadResponse.class);
    }

    public CompletableFuture<ApiModels.TokenResponse> rotateToken() {
        // Returns the new token response only; storing it, so the token supplier picks it up, is
        // left to the caller.
        return send(json("POST", "/devices/rotate", new JsonObject(), true), ApiModels.TokenResponse.class);
    }

    public CompletableFuture<JsonObject> logout() {
        return send(json("POST", "/devices/logout", new JsonObject(), true), JsonObject.class);
    }

    // ────────────────────────────────────────────────────────────────────────
    // Plumbing

    /** Cloak ids are 36-char UUIDs; anything else is rejected before it touches a URL path. */
    private static String safeId(String id) {
        // Exactly 36 characters, each a hex digit or hyphen, so no "/" or "." can ever reach the
        // path.
        if (id == null || !id.matches("[0-9a-fA-F-]{36}")) {
            throw new IllegalArgumentException("Invalid cape id");
        }
        return id;
    }

    private HttpRequest.Builder builder(String path, boolean auth) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl.get() + "/api/v1" + path))
            .timeout(TIMEOUT)
            .header("User-Agent", userAgent)
            .header("Accept", "application/json")
            .header("X-Cloak-Mod-Version", modVersion)
            .header("X-Cloak-MC-Version", mcVersion);
        if (auth) {
            String t = token.get();
            // A null token leaves the header off; send then decides whether that is fatal.
            if (t != null) b.header("Authorization", "Bearer " + t);
        }
        return b;
    }

    private HttpRequest json(String method, String path, JsonObject body, boolean auth) {
        // The method string is passed through, so this builds any JSON-bodied request; in the
        // shown calls it is always POST.
        return builder(path, auth)
            .header("Content-Type", "application/json")
            .method(method, HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
            .build();
    }

    protected <T> CompletableFuture<T> send(HttpRequest req, Class<T> type) {
        // Fail fast locally for authed endpoints rather than round-tripping a 401.
        if (req.headers().firstValue("Authorization").isEmpty() && requiresAuth(req)) {
            return CompletableFuture.failedFuture(new ApiException(401, "not_linked", "Link your account first.", 0));
        }
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .handle((res, err) -> {
                // Transport failures become ApiException.network; any HTTP status, even an error
                // one, goes to parse.
                if (err != null) throw ApiException.network(err);
                return parse(res.statusCode(), res.body(), res.headers().firstValue("Retry-After").orElse(null), type);
            });
    }

    private static boolean requiresAuth(HttpRequest req) {
        String p = req.uri().getPath();
        // Substring match: "/api/v1/me", "/api/v1/me/capes" and "/api/v1/devices/rotate" match,
        // while "/api/v1/minecraft/link" and "/api/v1/capes/resolve" do not.
        return p.contains("/api/v1/me") || p.contains("/api/v1/devices/");
    }

    /**
     * Exhaustive error mapping: every status/body combination ends in a value
     * or an ApiException. Server messages are shown only for client errors;
     * HTML/garbage bodies degrade to a generic message.
     */
    static <T> T parse(int status, String body, String retryAfter, Class<T> type) {
        if (status >= 200 && status < 300) {
            try {
                // Gson returns null for an empty body, which is reported as "Empty response";
                // badly formed JSON raises one of the caught exceptions.
                T value = GSON.fromJson(body, type);
                if (value == null) throw new ApiException(status, "malformed", "Empty response from CloakMC.", 0);
                return value;
            } catch (JsonParseException | IllegalStateException e) {
                throw new ApiException(status, "malformed", "Unexpected response from CloakMC.", 0);
            }
        }
        String code = "http_" + status;
        // Statuses outside 2xx, including 1xx and 3xx, land here: 503 gets the outage line, and
        // 404 gets "Request failed (404)." unless the body supplies a message.
        String message = status >= 500 ? "CloakMC services are temporarily unavailable." : "Request failed (" + status + ").";
        try {
            // The body is read as {"error":{"code":…,"message":…}}; a server code replaces
            // "http_<status>" for any status.
            ApiModels.ErrorBody err = GSON.fromJson(body, ApiModels.ErrorBody.class);
            if (err != null && err.error != null) {
                if (err.error.code != null) code = err.error.code;
                // Only trust server messages for client errors; 5xx gets the
                // generic line so backend internals never reach a player's screen.
                if (err.error.message != null && status < 500) message = err.error.message;
            }
        } catch (RuntimeException ignored) {
            // HTML error page / proxy body — keep generic message
        }
        long retry = 0;
        if (retryAfter != null) {
            // Only the delta-seconds form is understood: "120" becomes 120000 ms, while an
            // HTTP-date or garbage leaves 0.
            try { retry = Long.parseLong(retryAfter.trim()) * 1000L; } catch (NumberFormatException ignored) { }
        }
        return throwIt(new ApiException(status, code, message, retry));
    }

    /**
     * Typed as returning T so parse can end with a return statement; the method always throws.
     */
    private static <T> T throwIt(ApiException e) { throw e; }
}
