/*
 * Tests CapeResolver, which queues player ids, sends them in batches on flush, and keeps an entry
 * per player with an expiry. The resolve function records each batch and returns an uncompleted
 * future kept in calls, so tests finish each call by hand. The clock reads now[0]. The tests cover
 * batch size, no re-queueing while a call is in flight, TTL limits, backoff after transient
 * errors, seeded entries, and filtering of invalid capes, skins and cosmetics.
 */
package dev.cloak.common.sync;

import dev.cloak.common.api.ApiErrorsTest;
import dev.cloak.common.api.ApiException;
import dev.cloak.common.api.ApiModels;
import dev.cloak.common.cache.ResolutionStore;
import org.junit.jupiter.api.Test;

import java.util.*;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

class CapeResolverTest {
    final long[] now = {0};
    final List<List<UUID>> batches = new ArrayList<>();
    final List<CompletableFuture<ApiModels.ResolveResponse>> calls = new ArrayList<>();
    /**
     * The resolve function records a copy of each batch and returns an uncompleted future, leaving
     * the answer to the test.
     */
    final CapeResolver resolver = new CapeResolver(ids -> {
        batches.add(List.copyOf(ids));
        CompletableFuture<ApiModels.ResolveResponse> f = new CompletableFuture<>();
        calls.add(f);
        return f;
    }, () -> now[0]);
    final UUID u = UUID.randomUUID();

    static final ApiModels.ResolvedCape VALID = ApiErrorsTest.cape(c -> { });

    static ApiModels.ResolveResponse response(int ttl, Map<String, ApiModels.ResolvedCape> players) {
        ApiModels.ResolveResponse r = new ApiModels.ResolveResponse();
        r.ttl = ttl;
        r.players = players;
        return r;
    }

    /** Requests u, flushes, and answers the call with the given outcome. */
    void resolve(ApiModels.ResolveResponse res, Throwable err) {
        resolver.request(u);
        resolver.flush();
        CompletableFuture<ApiModels.ResolveResponse> call = calls.get(calls.size() - 1);
        if (err == null) call.complete(res); else call.completeExceptionally(err);
    }

    /**
     * Sets the clock, requests u again and reports whether it got queued; false means the entry is
     * still fresh or a call is in flight.
     */
    boolean queuedAt(long t) {
        now[0] = t;
        resolver.request(u);
        return resolver.hasPending();
    }

    @Test
    void batchesOfAtMostHundredAndNoRequeueWhileInFlight() {
        List<UUID> ids = new ArrayList<>();
        for (int i = 0; i < 250; i++) ids.add(UUID.randomUUID());
        ids.forEach(resolver::request);
        // 250 ids go out as 100, 100 and 50, and the fourth flush has nothing to send.
        for (int i = 0; i < 4; i++) resolver.flush();
        assertEquals(List.of(100, 100, 50), batches.stream().map(List::size).toList());
        assertEquals(250, new HashSet<>(batches.stream().flatMap(List::stream).toList()).size());
        // An id whose call is still in flight is not queued again.
        resolver.request(ids.get(0));
        assertFalse(resolver.hasPending());
    }

    @Test
    void ttlFromServerCappedAtAnHour() {
        // The response key is upper-case yet still matches u.
        resolve(response(10, Map.of(u.toString().toUpperCase(), VALID)), null);
        assertSame(VALID, resolver.get(u));
        // A ttl of 10 gives an entry that stays fresh until 10 000 ms, then u is queued again.
        assertFalse(queuedAt(9_999));
        assertTrue(queuedAt(10_000));
        resolver.flush();
        // A ttl of 9000 is capped at 3 600 000 ms, an hour.
        calls.get(1).complete(response(9_000, Map.of()));
        assertEquals(3_600_000, resolver.entry(u).expiresAt - now[0]);
        resolver.invalidate(u);
        resolver.flush();
        // A ttl of 0 falls back to DEFAULT_TTL_MS.
        calls.get(2).complete(response(0, Map.of()));
        assertEquals(CapeResolver.DEFAULT_TTL_MS, resolver.entry(u).expiresAt - now[0]);
    }

    @Test
    void transientFailureRequeuedWithBackoff() {
        // A 503 puts u back in the queue, but a flush at time 0 sends nothing until 5000 ms have
        // passed.
        resolve(null, new ApiException(503, "down", "m", 0));
        assertTrue(resolver.hasPending());
        resolver.flush();
        assertEquals(1, calls.size());
        now[0] = 5_000;
        resolver.flush();
        assertEquals(2, calls.size());
        // The 429 arrives at 5000 with a 30 000 ms hint, so the next call waits until 35 000.
        calls.get(1).completeExceptionally(new ApiException(429, "slow", "m", 30_000));
        now[0] = 34_999;
        resolver.flush();
        assertEquals(2, calls.size());
        now[0] = 35_000;
        resolver.flush();
        assertEquals(3, calls.size());
    }

    @Test
    void storedCapeRecheckedAndKeptOnPermanentFailure() {
        ResolutionStore.Stored s = new ResolutionStore.Stored();
        s.cape = VALID;
        // The seeded entry has a cape and no expiry set, so requesting u at 1000 sends a call.
        resolver.seed(Map.of(u, s));
        now[0] = 1_000;
        // A 400 is not retried; the stored cape stays, and the entry gets a fresh expiry of 1000
        // plus DEFAULT_TTL_MS, as checked below.
        resolve(null, new ApiException(400, "bad", "m", 0));
        assertFalse(resolver.hasPending());
        assertSame(VALID, resolver.get(u));
        assertFalse(queuedAt(1_000 + CapeResolver.DEFAULT_TTL_MS - 1));
        assertTrue(queuedAt(1_000 + CapeResolver.DEFAULT_TTL_MS));
    }

    @Test
    void invalidCapeDroppedSkinsAndCosmeticsKept() {
        UUID bad = UUID.randomUUID(), absent = UUID.randomUUID();
        List<ApiModels.ResolvedCape> heard = new ArrayList<>();
        // The listener hears only the valid cape, not the one with the bad hash.
        resolver.onCapeResolved(heard::add);
        resolver.request(bad);
        resolver.request(absent);
        // absent is missing from the response, and bad has a cape whose hash is not hex.
        ApiModels.ResolveResponse res = response(60, Map.of(u.toString(), VALID, bad.toString(), ApiErrorsTest.cape(c -> c.hash = "nothex")));
        ApiModels.SkinInfo skin = new ApiModels.SkinInfo();
        // The skins include a non-UUID key next to u's entry.
        res.skins = Map.of(u.toString(), skin, "junk", skin);
        res.cosmetics = Map.of(bad.toString(), new ApiModels.Cosmetics());
        resolve(res, null);
        assertEquals(List.of(VALID), heard);
        assertNull(resolver.get(bad));
        assertNull(resolver.get(absent));
        // bad still has an entry, with no cape, so it and absent are not queued again.
        assertNotNull(resolver.entry(bad));
        resolver.request(bad);
        resolver.request(absent);
        assertFalse(resolver.hasPending());
        assertSame(skin, resolver.skin(u));
        assertNull(resolver.skin(bad));
        // bad's cosmetics are kept even though its cape was dropped.
        assertNotNull(resolver.cosmetics(bad));

        resolver.invalidate(u);
        resolver.flush();
        // A later answer without skins clears u's skin.
        calls.get(1).complete(response(60, Map.of()));
        assertNull(resolver.skin(u));
    }
}
