/*
 * Tests CloakConfig.load reading cloak.json from a directory. It fills in defaults, swaps old
 * domains for the defaults, strips trailing slashes, requires https except for local hosts, and
 * clamps the cache size. Results are written back to the file unless the file could not be parsed.
 * The cloak.api and cloak.website system properties override the file without being saved. load
 * writes the JSON before loading, and reread parses the saved file with plain Gson to show what
 * was persisted.
 */
package dev.cloak.common.config;

import dev.cloak.common.CloakConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class CloakConfigTest {
    static final String DEFAULT = CloakConstants.DEFAULT_API_URL;
    @TempDir Path dir;

    /**
     * System properties belong to the whole JVM, so they are cleared after each test to keep them
     * out of the next one.
     */
    @AfterEach
    void clearProperties() {
        System.clearProperty("cloak.api");
        System.clearProperty("cloak.website");
    }

    CloakConfig load(String json) throws IOException {
        Files.writeString(dir.resolve("cloak.json"), json);
        return CloakConfig.load(dir);
    }

    CloakConfig reread() throws IOException {
        return new com.google.gson.Gson().fromJson(Files.readString(dir.resolve("cloak.json")), CloakConfig.class);
    }

    @Test
    void defaultsWrittenToNewFile() throws IOException {
        // With no file present, load returns defaults and creates the file, as reread shows.
        CloakConfig cfg = CloakConfig.load(dir);
        assertEquals(DEFAULT, cfg.apiUrl);
        assertEquals(CloakConstants.DEFAULT_WEBSITE_URL, cfg.websiteUrl);
        assertTrue(cfg.usesDefaultApi());
        CloakConfig saved = reread();
        assertEquals(DEFAULT, saved.apiUrl);
        assertEquals(64, saved.cacheSizeMb);
        // An empty file and invalid JSON both fall back to the defaults.
        assertEquals(DEFAULT, load("").apiUrl);
        assertEquals(DEFAULT, load("{not json").apiUrl);
        assertEquals("{not json", Files.readString(dir.resolve("cloak.json")), "an unreadable file is left as it was");
    }

    @Test
    void oldDomainsMigratedInFileToo() throws IOException {
        // Known old domains are replaced by the current defaults, and reread shows the file was
        // updated too.
        CloakConfig cfg = load("{\"apiUrl\":\"https://api.cloak.example/\",\"websiteUrl\":\"https://capes-old.example\"}");
        assertEquals(DEFAULT, cfg.apiUrl);
        assertEquals(CloakConstants.DEFAULT_WEBSITE_URL, cfg.websiteUrl);
        assertEquals(DEFAULT, reread().apiUrl);
        // A URL not on the old list is kept, with only its trailing slash removed.
        assertEquals("https://mirror.example/x", load("{\"apiUrl\":\"https://mirror.example/x/\"}").apiUrl);
    }

    @Test
    void httpsRequiredExceptOnLocalhost() throws IOException {
        // Plain http to a non-local host falls back to the default, even when the host name only
        // starts with localhost.
        assertEquals(DEFAULT, load("{\"apiUrl\":\"http://capes.evil.example\"}").apiUrl);
        assertEquals(DEFAULT, load("{\"apiUrl\":\"http://localhost.evil.example\"}").apiUrl);
        assertEquals("http://localhost:8080", load("{\"apiUrl\":\"http://localhost:8080/\"}").apiUrl);
        assertEquals("http://127.0.0.1:3000", load("{\"apiUrl\":\"http://127.0.0.1:3000\"}").apiUrl);
    }

    @Test
    void cacheSizeClamped() throws IOException {
        // 0 is raised to 8 and 4096 is lowered to 1024, and the lowered value is saved.
        assertEquals(8, load("{\"cacheSizeMb\":0}").cacheSizeMb);
        assertEquals(1024, load("{\"cacheSizeMb\":4096}").cacheSizeMb);
        assertEquals(1024, reread().cacheSizeMb);
    }

    @Test
    void systemPropertiesOverrideWithoutBeingSaved() throws IOException {
        System.setProperty("cloak.api", "http://localhost:9000/");
        System.setProperty("cloak.website", "https://site.example/");
        // The file sets its own apiUrl, but the properties win, and their trailing slashes are
        // stripped.
        CloakConfig cfg = load("{\"apiUrl\":\"https://mine.example\"}");
        assertEquals("http://localhost:9000", cfg.apiUrl);
        assertEquals("https://site.example", cfg.websiteUrl);
        assertFalse(cfg.usesDefaultApi());
        // The file still holds its own value, so the overrides were not saved.
        assertEquals("https://mine.example", reread().apiUrl);
        // An http override for a non-local host is not used.
        System.setProperty("cloak.api", "http://evil.example");
        assertEquals(DEFAULT, load("{}").apiUrl);
        // A blank override is ignored and the file's value is used.
        System.setProperty("cloak.api", " ");
        assertEquals("https://mine.example", load("{\"apiUrl\":\"https://mine.example\"}").apiUrl);
    }
}
