/*
 * Supplies cape texture bytes by hash. It reads the TextureCache first and otherwise downloads,
 * verifies and caches the bytes. One promise per hash is shared through inFlight, so parallel
 * callers trigger a single load. A failed load puts the hash on a one-minute cooldown, during
 * which fetch fails at once. Cache reads, the download's hash check and cache writes run on the io
 * executor.
 */
package dev.cloak.common.sync;

import dev.cloak.common.CloakLog;
import dev.cloak.common.api.ApiException;
import dev.cloak.common.api.ApiModels;
import dev.cloak.common.cache.Hashing;
import dev.cloak.common.cache.TextureCache;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.LongSupplier;

public final class TextureFetcher {

    /** Suppresses retries of a texture that just failed. */
    private static final long FAILURE_COOLDOWN_MS = 60_000;

    private final TextureCache cache;
    private final Function<String, CompletableFuture<byte[]>> downloader;
    private final Executor io;
    private final LongSupplier clock;

    /**
     * Maps a hash to the promise handed to every caller while its load runs; the entry is removed
     * when the load completes.
     */
    private final Map<String, CompletableFuture<byte[]>> inFlight = new ConcurrentHashMap<>();
    private final Map<String, Long> failedUntil = new ConcurrentHashMap<>();

    public TextureFetcher(TextureCache cache,
                          Function<String, CompletableFuture<byte[]>> downloader,
                          Executor io,
                          LongSupplier clock) {
        this.cache = cache;
        this.downloader = downloader;
        this.io = io;
        this.clock = clock;
    }

    public boolean recentlyFailed(String hash) {
        Long until = failedUntil.get(hash);
        return until != null && until > clock.getAsLong();
    }

    /**
     * Returns the verified texture bytes for a cape, from cache when available, otherwise downloaded,
     * hash-verified, and cached. Concurrent requests for the same hash share one download.
     */
    public CompletableFuture<byte[]> fetch(ApiModels.ResolvedCape cape) {
        String hash = cape.hash;
        if (!Hashing.isSha256(hash)) {
            return CompletableFuture.failedFuture(new ApiException(400, "bad_hash", "Invalid cape.", 0));
        }
        if (recentlyFailed(hash)) {
            return CompletableFuture.failedFuture(
                    new ApiException(0, "cooldown", "Texture recently failed.", 0));
        }

        CompletableFuture<byte[]> promise = new CompletableFuture<>();
        // putIfAbsent decides which caller starts the load; other callers get the same promise
        // back.
        CompletableFuture<byte[]> existing = inFlight.putIfAbsent(hash, promise);
        if (existing != null) {
            return existing;
        }

        // The cache lookup runs on io, which keeps file reads off the caller's thread.
        CompletableFuture
                .supplyAsync(() -> cache.get(hash), io)
                .thenCompose(cached -> cached.isPresent()
                        ? CompletableFuture.completedFuture(cached.get())
                        : downloader.apply(cape.textureUrl).thenApplyAsync(bytes -> {
                            // The downloaded bytes must hash to the cape's hash; a mismatch fails
                            // the load, and the bytes are never cached.
                            if (!Hashing.sha256(bytes).equals(hash)) {
                                throw new ApiException(422, "hash_mismatch",
                                        "Texture did not match its hash.", 0);
                            }
                            // put's boolean result is ignored, so a failed cache write still
                            // returns the verified bytes.
                            cache.put(hash, bytes);
                            return bytes;
                        }, io))
                .whenComplete((bytes, err) -> {
                    // The two-argument remove drops only this call's promise, leaving a newer load
                    // for the same hash alone.
                    inFlight.remove(hash, promise);
                    if (err != null) {
                        // Any failure, whether from the download, verification or the cache,
                        // starts the cooldown; a success clears an earlier one.
                        failedUntil.put(hash, clock.getAsLong() + FAILURE_COOLDOWN_MS);
                        // Only the first 12 characters of the hash are logged.
                        CloakLog.warn("Could not load cape texture " + hash.substring(0, 12),
                                ApiException.from(err));
                        promise.completeExceptionally(err);
                    } else {
                        failedUntil.remove(hash);
                        promise.complete(bytes);
                    }
                });
        // Callers get the separate promise rather than the chain, so they see the outcome only
        // after inFlight and failedUntil are updated.
        return promise;
    }
}
