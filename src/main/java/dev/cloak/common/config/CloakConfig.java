package dev.cloak.common.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.cloak.common.CloakConstants;
import dev.cloak.common.CloakLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * Client settings stored as pretty-printed cloak.json; unknown or missing fields fall back to the
 * field defaults.
 */
public final class CloakConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Cloak API base URL. */
    public String apiUrl = CloakConstants.DEFAULT_API_URL;

    /** Cloak website base URL. */
    public String websiteUrl = CloakConstants.DEFAULT_WEBSITE_URL;

    /** Render capes on other players. */
    public boolean showOtherCapes = true;

    /** Show your own cape. */
    public boolean showOwnCape = true;

    /** Show the custom skins the service names. */
    public boolean showCustomSkins = true;

    /** Auras farther than this many blocks from the camera are not drawn. */
    public double auraDistance = 32;

    /** Aura particles drawn per frame, shared by every player. */
    public int auraParticleBudget = 512;

    /** Surface errors as toasts. */
    public boolean showErrorToasts = true;

    /** Target size of the on-disk texture cache, in megabytes. */
    public int cacheSizeMb = 64;

    /**
     * Transient so Gson does not write the path into the file.
     */
    private transient Path file;

    /** Loads the config, creating it with defaults if absent. Never throws. */
    public static CloakConfig load(Path configDir) {
        Path file = configDir.resolve("cloak.json");
        CloakConfig cfg = null;
        boolean unreadable = false;
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, which falls through to defaults.
                cfg = GSON.fromJson(r, CloakConfig.class);
            } catch (Exception e) {
                CloakLog.warn("Could not read cloak.json, using defaults", e);
                unreadable = true;
            }
        }
        if (cfg == null) {
            cfg = new CloakConfig();
        }
        cfg.file = file;
        cfg.sanitize();
        // Saved before applying system properties so runtime overrides are never written back into
        // the file. A file that could not be read is left as the user wrote it.
        if (!unreadable) cfg.save(); // materialize the file with current/default values
        // System properties provide runtime overrides without editing the file.
        String api = System.getProperty("cloak.api");
        if (api != null && !api.isBlank()) {
            cfg.apiUrl = api;
        }
        String web = System.getProperty("cloak.website");
        if (web != null && !web.isBlank()) {
            cfg.websiteUrl = web;
        }
        // Runs again so overridden URLs get the same slash stripping and HTTPS check.
        cfg.sanitize();
        return cfg;
    }

    private static final Set<String> OLD_DEFAULTS = Set.of(
            "https://api.cloak.example",
            "https://cloak.example",
            "https://capes-old.example"
    );

    /** True when the API URL is the built-in default. */
    public boolean usesDefaultApi() {
        // Exact comparison: runs after sanitize, so a trailing slash is already stripped.
        return CloakConstants.DEFAULT_API_URL.equals(apiUrl);
    }

    private void sanitize() {
        // Migrate configs that still point at old default domains.
        if (apiUrl != null && OLD_DEFAULTS.contains(stripSlash(apiUrl))) {
            apiUrl = CloakConstants.DEFAULT_API_URL;
        }
        if (websiteUrl != null && OLD_DEFAULTS.contains(stripSlash(websiteUrl))) {
            websiteUrl = CloakConstants.DEFAULT_WEBSITE_URL;
        }

        apiUrl = stripSlash(apiUrl == null ? CloakConstants.DEFAULT_API_URL : apiUrl);
        websiteUrl = stripSlash(websiteUrl == null ? CloakConstants.DEFAULT_WEBSITE_URL : websiteUrl);
        // Only HTTPS API URLs are accepted; plain http is allowed solely for a local server.
        if (!apiUrl.startsWith("https://") && !isLocal(apiUrl)) {
            CloakLog.warn("Refusing non-HTTPS API URL " + apiUrl + "; using the default.");
            apiUrl = CloakConstants.DEFAULT_API_URL;
        }
        // Clamped to 8..1024 MB; e.g. 0 becomes 8 and 4096 becomes 1024.
        cacheSizeMb = Math.max(8, Math.min(1024, cacheSizeMb));
    }

    static boolean isLocal(String url) {
        // Any port or path on these hosts counts as local; a host that only starts with their
        // names, such as localhost.example.org, does not.
        try {
            URI uri = URI.create(url);
            return "http".equals(uri.getScheme())
                    && ("localhost".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String stripSlash(String s) {
        // Removes a single trailing slash; "a//" becomes "a/".
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public void save() {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(this, w);
            }
        } catch (IOException e) {
            CloakLog.warn("Could not save cloak.json", e);
        }
    }
}
