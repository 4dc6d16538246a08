/*
 * Persists resolved capes per player UUID as one JSON object in players.json under the cache
 * directory. load turns the file back into a UUID-keyed map and skips entries it cannot use. save
 * writes the newest entries by fetch time through a temporary file that then replaces the old one.
 * Both methods log and swallow failures instead of throwing, so callers get either a map or a
 * no-op.
 */
package dev.cloak.common.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.cloak.common.CloakLog;
import dev.cloak.common.api.ApiModels;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ResolutionStore {

    private static final Gson GSON = new Gson();

    /**
     * Cap on how many entries save writes; entries with the oldest fetchedAt are dropped first.
     */
    public static final int MAX_ENTRIES = 5000;

    /**
     * JSON shape of one entry; a null cape is kept and records a player known to have no cape.
     */
    public static final class Stored {
        public ApiModels.ResolvedCape cape;
        public long fetchedAt;
    }

    private final Path file;

    public ResolutionStore(Path cacheDir) {
        this.file = cacheDir.resolve("players.json");
    }

    /** Reads the cache; a missing or unreadable cache yields an empty result, invalid entries are skipped. */
    public Map<UUID, Stored> load() {
        Map<UUID, Stored> out = new HashMap<>();
        if (!Files.isRegularFile(file)) {
            return out;
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<String, Stored> raw = GSON.fromJson(r, new TypeToken<Map<String, Stored>>() {}.getType());
            if (raw != null) {
                raw.forEach((k, v) -> {
                    try {
                        // A null cape is accepted as a known "no cape" result. A cape that fails
                        // isValid is dropped, and so is a key that UUID.fromString rejects, since
                        // its IllegalArgumentException is caught below.
                        if (v != null && (v.cape == null || v.cape.isValid())) {
                            out.put(UUID.fromString(k), v);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                });
            }
        } catch (Exception e) {
            CloakLog.warn("Player cache unreadable; ignoring", e);
        }
        return out;
    }

    /** Persists the most recently fetched entries, capped and written atomically. */
    public void save(Map<UUID, Stored> entries) {
        Map<String, Stored> raw = new HashMap<>();
        // Sorting newest-first before limit keeps the most recent MAX_ENTRIES; for example, 5200
        // entries lose their 200 oldest.
        entries.entrySet().stream()
                .sorted(Comparator.comparingLong((Map.Entry<UUID, Stored> e) -> e.getValue().fetchedAt).reversed())
                .limit(MAX_ENTRIES)
                .forEach(e -> raw.put(e.getKey().toString(), e.getValue()));
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling("players.json.tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(raw, w);
            }
            // Writing players.json.tmp and moving it over the file means a reader never sees a
            // half-written cache. If the move cannot be atomic it throws, and the old file stays.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            CloakLog.warn("Could not save player cache", e);
        }
    }
}
