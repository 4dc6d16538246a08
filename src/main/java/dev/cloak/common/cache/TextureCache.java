/*
 * Keeps downloaded PNG textures on disk, each named by the SHA-256 hash of its bytes, with a JSON
 * index of each file's size and last access time. put verifies and writes a texture. get reads it,
 * re-verifies it and refreshes its access time. cleanup evicts by age, then by least recent access
 * until the total fits maxBytes. Index changes only set the dirty flag, and the index reaches
 * textures.json when save runs, either directly or at the end of cleanup.
 */
package dev.cloak.common.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.cloak.common.CloakLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

public final class TextureCache {

    private static final Gson GSON = new Gson();

    /** Entries idle this long are evicted on cleanup. */
    public static final long MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000;

    /** In-memory representation of one cached texture. */
    static final class Entry {
        /**
         * Byte length of the texture file, summed by cleanup against maxBytes.
         */
        long size;
        /**
         * Clock reading from the last get or put; it drives both age eviction and LRU order.
         */
        long lastAccess;
    }

    private final Path dir;
    private final Path indexFile;
    /**
     * Byte budget that cleanup trims the index down to; put itself never checks it.
     */
    private final long maxBytes;
    /**
     * All timestamps come from this supplier, so lastAccess and the age checks in cleanup share
     * one time base.
     */
    private final LongSupplier clock;
    private final Map<String, Entry> index = new ConcurrentHashMap<>();
    /**
     * Set by any index change and cleared by save; volatile so a change made on one thread is seen
     * by save on another.
     */
    private volatile boolean dirty;

    public TextureCache(Path cacheDir, long maxBytes, LongSupplier clock) {
        this.dir = cacheDir.resolve("textures");
        this.indexFile = cacheDir.resolve("textures.json");
        this.maxBytes = maxBytes;
        this.clock = clock;
        // Loading in the constructor means the index reflects the previous session before any get
        // or put runs.
        load();
    }

    private void load() {
        try {
            Files.createDirectories(dir);
            if (Files.isRegularFile(indexFile)) {
                try (Reader r = Files.newBufferedReader(indexFile, StandardCharsets.UTF_8)) {
                    Map<String, Entry> loaded = GSON.fromJson(r, new TypeToken<Map<String, Entry>>() {}.getType());
                    if (loaded != null) {
                        loaded.forEach((k, v) -> {
                            // Keys that are not valid hashes, and null values, are skipped, so
                            // fileFor never rejects a key taken from the index.
                            if (Hashing.isSha256(k) && v != null) {
                                index.put(k, v);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            CloakLog.warn("Texture cache index unreadable; starting fresh", e);
            // Any failure clears the whole index, including entries merged before the error. Files
            // left on disk are then unindexed, and the next cleanup deletes them.
            index.clear();
        }
    }

    private Path fileFor(String hash) {
        // Only a string that Hashing.isSha256 accepts is turned into a file name under dir.
        if (!Hashing.isSha256(hash)) {
            throw new IllegalArgumentException("bad hash");
        }
        return dir.resolve(hash + ".png");
    }

    /** Returns the cached texture bytes, verified against their hash, or empty on miss/corruption. */
    public Optional<byte[]> get(String hash) {
        if (!Hashing.isSha256(hash)) {
            return Optional.empty();
        }
        Path f = fileFor(hash);
        // A file missing from disk also drops its index entry, marking the index dirty only if an
        // entry existed.
        if (!Files.isRegularFile(f)) {
            if (index.remove(hash) != null) {
                dirty = true;
            }
            return Optional.empty();
        }
        try {
            byte[] data = Files.readAllBytes(f);
            // Integrity check: the content must still hash to its key.
            if (!Hashing.sha256(data).equals(hash)) {
                CloakLog.warn("Discarding corrupted cached texture " + hash);
                Files.deleteIfExists(f);
                index.remove(hash);
                dirty = true;
                return Optional.empty();
            }
            // computeIfAbsent re-adds a file that exists on disk but was absent from the index, so
            // every hit ends up indexed with its current size.
            Entry e = index.computeIfAbsent(hash, h -> new Entry());
            e.size = data.length;
            e.lastAccess = clock.getAsLong();
            dirty = true;
            return Optional.of(data);
        } catch (IOException e) {
            // Read failures count as a miss and leave the index untouched.
            return Optional.empty();
        }
    }

    /** Verifies then persists a downloaded texture, recording it in the index. */
    public synchronized boolean put(String hash, byte[] data) {
        // The hash is recomputed from the bytes, so content that does not match the claimed key is
        // refused before anything is written.
        if (!Hashing.isSha256(hash) || !Hashing.sha256(data).equals(hash)) {
            return false;
        }
        try {
            Path f = fileFor(hash);
            Path tmp = dir.resolve(hash + ".tmp");
            // Writing a .tmp sibling and moving it into place means get never reads a partly
            // written .png.
            Files.write(tmp, data);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Entry e = new Entry();
            e.size = data.length;
            e.lastAccess = clock.getAsLong();
            index.put(hash, e);
            dirty = true;
            return true;
        } catch (IOException e) {
            CloakLog.warn("Could not write texture cache", e);
            return false;
        }
    }

    /** True if the index knows the hash and its file exists. */
    public boolean contains(String hash) {
        return Hashing.isSha256(hash) && index.containsKey(hash) && Files.isRegularFile(fileFor(hash));
    }

    /** Evicts by age, then LRU down to the size budget; removes files the index no longer knows. */
    public synchronized int cleanup() {
        long now = clock.getAsLong();
        int removed = 0;
        List<Map.Entry<String, Entry>> entries = new ArrayList<>(index.entrySet());

        // The first pass removes every entry idle longer than MAX_AGE_MS. It iterates over the
        // snapshot so that delete can change the index during the loop.
        for (Map.Entry<String, Entry> e : entries) {
            if (now - e.getValue().lastAccess > MAX_AGE_MS) {
                delete(e.getKey());
                removed++;
            }
        }

        entries = new ArrayList<>(index.entrySet());
        // The second pass sorts the survivors oldest access first and deletes from the front until
        // the summed sizes fit. For example, sizes 40, 30 and 20 with a budget of 60 total 90;
        // removing the 40 leaves 50, and the loop stops.
        entries.sort(Comparator.comparingLong(en -> en.getValue().lastAccess));
        long total = entries.stream().mapToLong(en -> en.getValue().size).sum();
        for (Map.Entry<String, Entry> e : entries) {
            if (total <= maxBytes) {
                break;
            }
            total -= e.getValue().size;
            delete(e.getKey());
            removed++;
        }

        // Remove stray files the index no longer references. put() holds the same lock, so a texture
        // being written is never swept.
        try (Stream<Path> files = Files.list(dir)) {
            for (Iterator<Path> it = files.iterator(); it.hasNext(); ) {
                Path p = it.next();
                String name = p.getFileName().toString();
                // Any file not ending in .png, or whose name is not an index key, is deleted; this
                // includes files for entries the passes above removed.
                String hash = name.endsWith(".png") ? name.substring(0, name.length() - 4) : null;
                if (hash == null || !index.containsKey(hash)) {
                    Files.deleteIfExists(p);
                }
            }
        } catch (IOException ignored) {
        }

        if (removed > 0) {
            dirty = true;
        }
        // save runs after every cleanup, so it also persists changes made by get or put since the
        // last save.
        save();
        return removed;
    }

    /**
     * Removes the entry first, then the file. A failed file delete is ignored, and the
     * now-unindexed file is swept by the next cleanup's directory pass.
     */
    private void delete(String hash) {
        index.remove(hash);
        try {
            Files.deleteIfExists(fileFor(hash));
        } catch (IOException ignored) {
        }
    }

    /** Persists the index if it changed. */
    public void save() {
        if (!dirty) {
            return;
        }
        // The flag is cleared before writing, so a change made during the write sets it again. On
        // failure the flag is restored, so a later save retries.
        dirty = false;
        try {
            Path tmp = indexFile.resolveSibling("textures.json.tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(index, w);
            }
            Files.move(tmp, indexFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            dirty = true;
            CloakLog.warn("Could not save texture cache index", e);
        }
    }

    /**
     * Counts indexed entries, which may include entries whose files have since vanished.
     */
    public int size() {
        return index.size();
    }
}
