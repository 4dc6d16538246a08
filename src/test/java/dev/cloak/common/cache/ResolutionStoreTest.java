/*
 * Tests ResolutionStore writing per-player results to players.json and reading them back: entries
 * without a cape survive, invalid entries are dropped, and save keeps only the newest MAX_ENTRIES.
 */
package dev.cloak.common.cache;

import dev.cloak.common.api.ApiErrorsTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class ResolutionStoreTest {
    /**
     * Sixty-four lowercase hex characters, the length of a SHA-256 hex string.
     */
    static final String HASH = "ab".repeat(32);
    @TempDir Path dir;

    /**
     * A null hash gives an entry with no cape; otherwise the cape comes from ApiErrorsTest.cape
     * with its hash replaced.
     */
    static ResolutionStore.Stored stored(String hash, long at) {
        ResolutionStore.Stored s = new ResolutionStore.Stored();
        s.fetchedAt = at;
        if (hash != null) s.cape = ApiErrorsTest.cape(c -> c.hash = hash);
        return s;
    }

    @Test
    void roundTripKeepsNoCapeEntriesAndDropsInvalidOnes() throws IOException {
        ResolutionStore store = new ResolutionStore(dir.resolve("cache"));
        UUID withCape = UUID.randomUUID(), noCape = UUID.randomUUID(), badCape = UUID.randomUUID();
        // Three entries go in and two come back, because the one with the non-hex hash is dropped.
        store.save(Map.of(withCape, stored(HASH, 5), noCape, stored(null, 6), badCape, stored("nothex", 7)));
        Map<UUID, ResolutionStore.Stored> back = store.load();
        assertEquals(2, back.size());
        assertEquals(HASH, back.get(withCape).cape.hash);
        assertEquals(5, back.get(withCape).fetchedAt);
        assertNull(back.get(noCape).cape);

        // A non-UUID key and a null value are both discarded, leaving nothing.
        Files.writeString(dir.resolve("cache/players.json"), "{\"not-a-uuid\":{\"fetchedAt\":1},\"" + noCape + "\":null}");
        assertTrue(store.load().isEmpty());
        // Malformed JSON gives an empty map rather than an exception.
        Files.writeString(dir.resolve("cache/players.json"), "[oops");
        assertTrue(store.load().isEmpty());
    }

    @Test
    void saveKeepsNewestUpToCap() {
        Map<UUID, ResolutionStore.Stored> many = new HashMap<>();
        // fetchedAt runs from 0 to MAX_ENTRIES + 9, so keeping the newest MAX_ENTRIES drops 0
        // through 9 and the smallest kept value is 10.
        for (int i = 0; i < ResolutionStore.MAX_ENTRIES + 10; i++) many.put(UUID.randomUUID(), stored(null, i));
        ResolutionStore store = new ResolutionStore(dir);
        store.save(many);
        Map<UUID, ResolutionStore.Stored> back = store.load();
        assertEquals(ResolutionStore.MAX_ENTRIES, back.size());
        assertEquals(10, back.values().stream().mapToLong(s -> s.fetchedAt).min().getAsLong());
    }
}
