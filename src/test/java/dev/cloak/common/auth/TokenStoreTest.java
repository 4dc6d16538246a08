/*
 * Tests that TokenStore loads only well-formed device tokens from auth.json, survives a corrupt
 * file, and persists puts and removes for a new instance to read.
 */
package dev.cloak.common.auth;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.*;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class TokenStoreTest {
    @TempDir Path dir;
    final UUID a = UUID.randomUUID(), b = UUID.randomUUID();

    @Test
    void onlyPrefixedTokensLoad() throws IOException {
        // Only the value with the cloak_dt_ prefix loads; "Bearer abc" and the non-UUID key with a
        // null value are skipped without failing the load.
        Files.writeString(dir.resolve("auth.json"),
            "{\"" + a + "\":\"cloak_dt_abc\",\"" + b + "\":\"Bearer abc\",\"x\":null}");
        TokenStore store = new TokenStore(dir);
        assertEquals("cloak_dt_abc", store.get(a));
        assertNull(store.get(b));
        // An unparsable file gives an empty store instead of an exception.
        Files.writeString(dir.resolve("auth.json"), "{garbage");
        assertNull(new TokenStore(dir).get(a));
    }

    @Test
    void savedPrivatelyAndReloaded() throws IOException {
        // The cloak subdirectory does not exist yet, so saving has to create it.
        TokenStore store = new TokenStore(dir.resolve("cloak"));
        store.put(a, "cloak_dt_1");
        store.put(b, "cloak_dt_2");
        store.remove(b);
        TokenStore again = new TokenStore(dir.resolve("cloak"));
        assertEquals("cloak_dt_1", again.get(a));
        assertNull(again.get(b));
        // No auth.json.tmp is left behind once the saves finish.
        assertFalse(Files.exists(dir.resolve("cloak/auth.json.tmp")));
        // On file systems without POSIX attributes the permission check is skipped, not failed.
        assumeTrue(FileSystems.getDefault().supportedFileAttributeViews().contains("posix"));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("cloak/auth.json"))));
    }
}
