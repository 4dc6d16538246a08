/*
 * Tests TextureFetcher, which downloads cape textures by URL, checks them against their hash and
 * stores them in a TextureCache. Downloads are uncompleted futures collected in downloads, and
 * tests finish them by hand. Runnable::run runs follow-up work on the completing thread, so
 * results are visible right after complete. The tests cover one shared download per hash, cache
 * hits, rejected hashes and mismatches, and a cooldown after a failed hash.
 */
package dev.cloak.common.sync;

import dev.cloak.common.api.ApiException;
import dev.cloak.common.api.ApiModels;
import dev.cloak.common.cache.Hashing;
import dev.cloak.common.cache.TextureCache;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.*;

class TextureFetcherTest {
    static final byte[] TEX = {1, 2, 3};
    static final String HASH = Hashing.sha256(TEX);
    final long[] now = {0};
    final List<CompletableFuture<byte[]>> downloads = new ArrayList<>();
    TextureCache cache;
    TextureFetcher fetcher;

    TextureFetcherTest(@TempDir Path dir) {
        cache = new TextureCache(dir, 1 << 20, () -> now[0]);
        fetcher = new TextureFetcher(cache, url -> {
            CompletableFuture<byte[]> d = new CompletableFuture<>();
            downloads.add(d);
            return d;
        }, Runnable::run, () -> now[0]);
    }

    CompletableFuture<byte[]> fetch(String hash) {
        ApiModels.ResolvedCape c = new ApiModels.ResolvedCape();
        c.textureUrl = "https://cape-service.example/t.png";
        c.hash = hash;
        return fetcher.fetch(c);
    }

    /**
     * getNow on a failed future throws CompletionException, and ApiException.from pulls out the
     * error code.
     */
    static String code(CompletableFuture<?> f) {
        return ApiException.from(assertThrows(CompletionException.class, () -> f.getNow(null))).code();
    }

    @Test
    void oneDownloadSharedThenCached() {
        CompletableFuture<byte[]> a = fetch(HASH);
        // A second fetch while the download is pending returns the same future and starts no new
        // download.
        assertSame(a, fetch(HASH));
        assertEquals(1, downloads.size());
        downloads.get(0).complete(TEX);
        assertArrayEquals(TEX, a.getNow(null));
        assertTrue(cache.contains(HASH));
        // Once cached, a fetch completes at once with no further download.
        assertArrayEquals(TEX, fetch(HASH).getNow(null));
        assertEquals(1, downloads.size());
    }

    @Test
    void mismatchRejectedThenCooldown() {
        // A string that is not a valid hash fails with bad_hash before any download, so
        // downloads[0] belongs to the next fetch.
        assertEquals("bad_hash", code(fetch("ABC")));
        CompletableFuture<byte[]> a = fetch(HASH);
        // Bytes that do not match HASH fail the fetch with hash_mismatch and are not cached.
        downloads.get(0).complete(new byte[] {9});
        assertEquals("hash_mismatch", code(a));
        assertFalse(cache.contains(HASH));
        now[0] = 59_999;
        // The mismatch happened at time 0, so fetches fail with cooldown until 60 000 ms, without
        // downloading.
        assertEquals("cooldown", code(fetch(HASH)));
        assertEquals(1, downloads.size());
        now[0] = 60_000;
        CompletableFuture<byte[]> again = fetch(HASH);
        downloads.get(1).complete(TEX);
        assertArrayEquals(TEX, again.getNow(null));
    }
}
