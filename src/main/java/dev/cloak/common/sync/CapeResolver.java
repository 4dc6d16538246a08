/*
 * Tracks what the remote service reports for each player UUID: a cape with fetch and expiry times,
 * plus any skin and cosmetics. Callers queue UUIDs with request or invalidate. flush sends up to
 * BATCH_SIZE pending UUIDs through the injected fetcher, and the reply handler records results,
 * notifies cape listeners and sets the dirty flag that drainForSave checks. Transient failures
 * return the batch to pending behind a Backoff. Other failures hold the batch for DEFAULT_TTL_MS.
 * seed loads stored results as already expired, so they are shown but still re-requested.
 */
package dev.cloak.common.sync;

import dev.cloak.common.CloakLog;
import dev.cloak.common.api.ApiException;
import dev.cloak.common.api.ApiModels;
import dev.cloak.common.cache.ResolutionStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

public final class CapeResolver {

    /** Maximum number of UUIDs per request. */
    public static final int BATCH_SIZE = 100;
    /** TTL applied when the API does not specify one. */
    public static final long DEFAULT_TTL_MS = 2 * 60 * 1000;
    /** Force a freshness re-check on entries loaded from disk. */
    private static final long DISK_ENTRY_TTL_MS = 0; // already expired => re-checked before use

    /** A resolution result plus when it was obtained and how long it may be reused. */
    public static final class Entry {
        /**
         * Null when the player has no cape or the returned data failed isValid; such an entry
         * still counts as a known result until it expires.
         */
        public final ApiModels.ResolvedCape cape;
        public final long fetchedAt;
        public final long expiresAt;

        Entry(ApiModels.ResolvedCape cape, long fetchedAt, long expiresAt) {
            this.cape = cape;
            this.fetchedAt = fetchedAt;
            this.expiresAt = expiresAt;
        }
    }

    private final Function<Collection<UUID>, CompletableFuture<ApiModels.ResolveResponse>> fetcher;
    private final LongSupplier clock;

    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();
    private final Map<UUID, ApiModels.SkinInfo> skins = new ConcurrentHashMap<>();
    private final Map<UUID, ApiModels.Cosmetics> cosmetics = new ConcurrentHashMap<>();
    /**
     * UUIDs waiting for the next flush.
     */
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();
    /**
     * UUIDs in a request that has not been answered yet; request skips them, so one player is not
     * queued twice at once.
     */
    private final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * The delay starts at 5 s and doubles with each consecutive transient failure, capped at 5
     * minutes; a longer server hint can raise it to that cap.
     */
    private final Backoff backoff = new Backoff(5_000, 5 * 60 * 1000);
    private final List<Consumer<ApiModels.ResolvedCape>> listeners = new CopyOnWriteArrayList<>();

    private volatile boolean dirty;
    private volatile ApiException lastError;

    public CapeResolver(Function<Collection<UUID>, CompletableFuture<ApiModels.ResolveResponse>> fetcher,
                        LongSupplier clock) {
        this.fetcher = fetcher;
        this.clock = clock;
    }

    /** Preloads previously stored results; stored entries are treated as expired so they get re-checked. */
    public void seed(Map<UUID, ResolutionStore.Stored> stored) {
        // putIfAbsent keeps a result already resolved this session over the older stored one.
        stored.forEach((uuid, s) -> entries.putIfAbsent(uuid, new Entry(s.cape, s.fetchedAt, DISK_ENTRY_TTL_MS)));
    }

    public void onCapeResolved(Consumer<ApiModels.ResolvedCape> listener) {
        listeners.add(listener);
    }

    /** Returns the known cape for a UUID, or null. */
    public ApiModels.ResolvedCape get(UUID uuid) {
        Entry e = entries.get(uuid);
        return e == null ? null : e.cape;
    }

    /** The player's custom skin from the last resolve, or null. */
    public ApiModels.SkinInfo skin(UUID uuid) {
        return skins.get(uuid);
    }

    /** The player's cosmetics from the last resolve, or null. */
    public ApiModels.Cosmetics cosmetics(UUID uuid) {
        return cosmetics.get(uuid);
    }

    public Entry entry(UUID uuid) {
        return entries.get(uuid);
    }

    /** Requests a resolution for a UUID if not fresh and not already in flight. */
    public void request(UUID uuid) {
        Entry e = entries.get(uuid);
        // An entry still fresh by expiresAt needs no request. Expired or absent ones are queued
        // unless a request for them is already out.
        if (e != null && e.expiresAt > clock.getAsLong()) {
            return;
        }
        if (!inFlight.contains(uuid)) {
            pending.add(uuid);
        }
    }

    /** Marks the entry expired, keeping its cape, and queues a refetch. */
    public void invalidate(UUID uuid) {
        Entry e = entries.get(uuid);
        if (e != null) {
            // Unlike request, invalidate queues the UUID even while it is in flight, so it may be
            // fetched again right after the current answer.
            entries.put(uuid, new Entry(e.cape, e.fetchedAt, DISK_ENTRY_TTL_MS));
        }
        pending.add(uuid);
    }

    /** Directly installs a resolution result. */
    public void put(UUID uuid, ApiModels.ResolvedCape cape, long ttlMs) {
        long now = clock.getAsLong();
        // The entry takes fetchedAt from now and expires ttlMs later; dirty makes the next
        // drainForSave include it.
        entries.put(uuid, new Entry(cape, now, now + ttlMs));
        dirty = true;
        if (cape != null) {
            notifyListeners(cape);
        }
    }

    public boolean hasPending() {
        return !pending.isEmpty();
    }

    public ApiException lastError() {
        return lastError;
    }

    /**
     * Resolves up to one batch of pending UUIDs in a single request, subject to backoff.
     */
    public synchronized CompletableFuture<Void> flush() {
        long now = clock.getAsLong();
        // While the backoff window is open nothing is sent: the returned future is already
        // complete, and pending waits for a later flush.
        if (pending.isEmpty() || !backoff.ready(now)) {
            return CompletableFuture.completedFuture(null);
        }
        Set<UUID> batch = new LinkedHashSet<>();
        // UUIDs are taken in the pending set's iteration order. At most BATCH_SIZE go per request,
        // and the rest stay pending.
        for (UUID u : pending) {
            if (batch.size() >= BATCH_SIZE) {
                break;
            }
            batch.add(u);
        }
        pending.removeAll(batch);
        // Moving the batch to inFlight before calling the fetcher keeps request from queueing
        // these UUIDs again while the call is out.
        inFlight.addAll(batch);

        CompletableFuture<ApiModels.ResolveResponse> call;
        try {
            // A fetcher that throws, instead of returning a failed future, goes through the same
            // failure handling.
            call = fetcher.apply(batch);
        } catch (RuntimeException e) {
            call = CompletableFuture.failedFuture(e);
        }
        return call.handle((res, err) -> {
            // inFlight is cleared before the result is applied, whether the call succeeded or not.
            inFlight.removeAll(batch);
            if (err == null && res != null && res.players != null) {
                onSuccess(batch, res);
            } else {
                // A completed call with no players map is treated as a malformed reply and goes
                // through onFailure like an error.
                ApiException api = err != null
                        ? ApiException.from(err)
                        : new ApiException(200, "malformed", "Unexpected response from Cloak.", 0);
                onFailure(batch, api);
            }
            return null;
        });
    }

    private synchronized void onSuccess(Set<UUID> batch, ApiModels.ResolveResponse res) {
        backoff.succeed();
        lastError = null;
        long now = clock.getAsLong();
        // res.ttl is treated as seconds and capped at an hour: 90 gives 90,000 ms, 7200 gives
        // 3,600,000 ms, and 0 or less falls back to DEFAULT_TTL_MS.
        long ttl = res.ttl > 0 ? Math.min(res.ttl, 3600) * 1000L : DEFAULT_TTL_MS;

        // Keys are parsed and re-printed as canonical lower-case UUID strings, so lookups by
        // uuid.toString() match even when the response wrote upper-case hex.
        Map<String, ApiModels.ResolvedCape> players = normalizeKeys(res.players);
        Map<String, ApiModels.SkinInfo> skinInfo = res.skins == null ? Map.of() : normalizeKeys(res.skins);
        Map<String, ApiModels.Cosmetics> worn = res.cosmetics == null ? Map.of() : normalizeKeys(res.cosmetics);
        for (UUID uuid : batch) {
            // keep removes a skin or cosmetics entry that the response omits, so a player who
            // dropped one loses it here too.
            keep(skins, uuid, skinInfo.get(uuid.toString()));
            keep(cosmetics, uuid, worn.get(uuid.toString()));
            ApiModels.ResolvedCape cape = players.get(uuid.toString());
            if (cape != null && !cape.isValid()) {
                CloakLog.debug("Ignoring invalid cape data for " + uuid);
                cape = null;
            }
            // Every UUID in the batch gets an entry, with a null cape when the response omitted
            // it, so absent players are not re-requested until expiry.
            entries.put(uuid, new Entry(cape, now, now + ttl));
            if (cape != null) {
                notifyListeners(cape);
            }
        }
        dirty = true;
    }

    private synchronized void onFailure(Set<UUID> batch, ApiException err) {
        lastError = err;
        long now = clock.getAsLong();
        if (err.isTransient()) {
            // Only transient errors advance the backoff, and only the first failure of a streak is
            // logged.
            long delay = backoff.fail(now, err.retryAfterMs());
            pending.addAll(batch); // retry later with backoff
            if (backoff.failures() == 1) {
                CloakLog.warn("Cape lookup failed (" + err.getMessage() + "); retrying in "
                        + (delay / 1000) + "s");
            }
        } else {
            // Permanent failure: this batch is not retried until the entries expire.
            for (UUID uuid : batch) {
                Entry old = entries.get(uuid);
                // Keeps the previous cape, if any, but sets a fresh two-minute expiry, so request
                // does not resubmit these UUIDs sooner.
                entries.put(uuid, new Entry(old == null ? null : old.cape, now, now + DEFAULT_TTL_MS));
            }
            CloakLog.warn("Cape lookup rejected: " + err.getMessage());
        }
    }

    private static <T> void keep(Map<UUID, T> map, UUID uuid, T value) {
        // A null value removes the key, so the maps hold only what the most recent response
        // supplied.
        if (value == null) map.remove(uuid);
        else map.put(uuid, value);
    }

    /** Normalizes response keys to canonical UUID strings, dropping malformed keys. */
    private static <T> Map<String, T> normalizeKeys(Map<String, T> in) {
        Map<String, T> out = new HashMap<>();
        in.forEach((k, v) -> {
            try {
                out.put(UUID.fromString(k).toString(), v);
            } catch (IllegalArgumentException ignored) {
                // Unparseable key: skip it.
            }
        });
        return out;
    }

    private void notifyListeners(ApiModels.ResolvedCape cape) {
        for (Consumer<ApiModels.ResolvedCape> l : listeners) {
            try {
                // Each listener is isolated: one that throws does not stop the rest or the
                // caller's update.
                l.accept(cape);
            } catch (RuntimeException e) {
                CloakLog.warn("Cape listener failed", e);
            }
        }
    }

    /** Snapshot of results to persist, or null if nothing changed. */
    public Map<UUID, ResolutionStore.Stored> drainForSave() {
        if (!dirty) {
            return null;
        }
        // dirty is cleared before copying, so an update made during the copy sets it again for the
        // next call.
        dirty = false;
        Map<UUID, ResolutionStore.Stored> out = new HashMap<>();
        entries.forEach((uuid, e) -> {
            ResolutionStore.Stored s = new ResolutionStore.Stored();
            // Only cape and fetchedAt are copied; expiresAt, skins and cosmetics are not part of
            // the snapshot, and seed rebuilds entries as expired.
            s.cape = e.cape;
            s.fetchedAt = e.fetchedAt;
            out.put(uuid, s);
        });
        return out;
    }

    /** Drops entries fetched longer ago than the given age. */
    public void prune(long maxAgeMs) {
        long now = clock.getAsLong();
        List<UUID> old = new ArrayList<>();
        entries.forEach((uuid, e) -> {
            // Age is measured from fetchedAt, not expiry, so an old entry seeded from disk can be
            // pruned at once along with its skin and cosmetics.
            if (now - e.fetchedAt > maxAgeMs) {
                old.add(uuid);
            }
        });
        old.forEach(uuid -> {
            entries.remove(uuid);
            skins.remove(uuid);
            cosmetics.remove(uuid);
        });
    }

    public int size() {
        return entries.size();
    }
}
