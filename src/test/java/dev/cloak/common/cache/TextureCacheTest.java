/*
 * Tests TextureCache, which stores PNG bytes under textures/ keyed by their SHA-256 and reads time
 * from an injected clock. The first test covers hash checks on put, key validation, persistence
 * through save, and how a file changed on disk is handled. The second drives the clock through
 * puts and a get to show cleanup removing idle entries, then the least recently used, and stray
 * files.
 */
package dev.cloak.common.cache;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class TextureCacheTest {
    @TempDir Path dir;
    /**
     * A one-element array lets the clock lambda see time changes made by the tests.
     */
    final long[] now = {1000};

    TextureCache cache(long maxBytes) {
        return new TextureCache(dir, maxBytes, () -> now[0]);
    }

    /**
     * Four bytes whose first byte varies, so each n has its own hash and weighs 4 bytes against
     * the cache limit.
     */
    static byte[] png(int n) {
        return new byte[] {(byte) n, 1, 2, 3};
    }

    static String hash(int n) {
        return Hashing.sha256(png(n));
    }

    @Test
    void putGetAndCorruption() throws IOException {
        TextureCache c = cache(1 << 20);
        assertTrue(c.put(hash(1), png(1)));
        // Bytes that do not hash to the given key are refused.
        assertFalse(c.put(hash(2), png(1)));
        // A key that looks like a path is refused by put and finds nothing in get.
        assertFalse(c.put("../evil", png(1)));
        assertTrue(c.get("../evil").isEmpty());
        assertArrayEquals(png(1), c.get(hash(1)).orElseThrow());
        c.save();
        // After save, a fresh cache on the same directory knows the entry.
        assertTrue(cache(1 << 20).contains(hash(1)));

        Path file = dir.resolve("textures/" + hash(1) + ".png");
        // get rehashes the file, so changed contents make it delete the file and forget the entry.
        Files.write(file, png(9));
        assertTrue(c.get(hash(1)).isEmpty());
        assertFalse(Files.exists(file));
        assertFalse(c.contains(hash(1)));
        assertEquals(0, c.size());
    }

    @Test
    void cleanupEvictsByAgeThenLeastRecentlyUsedAndStrays() throws IOException {
        // A 12-byte limit holds exactly three 4-byte textures.
        TextureCache c = cache(12);
        for (int i = 1; i <= 4; i++) {
            // Textures 1 to 4 are stored at times 1 to 4, which become their last-use times.
            now[0] = i;
            c.put(hash(i), png(i));
        }
        now[0] = 5;
        // Reading texture 2 at time 5 refreshes its last use, so it outlives the age cutoff and
        // later wins over 4 as more recently used.
        c.get(hash(2));
        Path textures = dir.resolve("textures");
        // Two files the index does not know about, one named like a texture and one temp file.
        Files.write(textures.resolve(hash(7) + ".png"), png(7));
        Files.write(textures.resolve("x.tmp"), png(7));
        now[0] = 4 + TextureCache.MAX_AGE_MS;
        assertEquals(2, c.cleanup()); // 1 and 3 idle too long, 4 just at the limit; 8 bytes fit
        assertFalse(c.contains(hash(1)) || c.contains(hash(3)));
        c.put(hash(5), png(5));
        c.put(hash(6), png(6));
        c.save();
        assertEquals(1, c.cleanup()); // 16 bytes: the least recently used (4, not 2) goes
        assertFalse(c.contains(hash(4)));
        // Only the files for 2, 5 and 6 remain, so both stray files are gone by now.
        try (var files = Files.list(textures)) {
            assertEquals(3, files.count());
        }
        // A cache built on the same directory sees the same three entries that are on disk.
        TextureCache reloaded = cache(12);
        assertEquals(3, reloaded.size());
        assertTrue(reloaded.contains(hash(2)) && reloaded.contains(hash(5)) && reloaded.contains(hash(6)));
    }
}
