/*
 * Runs CloakCore and CloakApi end to end against CloakApiServer started in the same process. It
 * covers linking, token rotation, equipping, favourites, uploads, download guards and the
 * resolver's retry path. Each test gets a fresh server and core. The core finds the server through
 * the cloak.api system property, which is cleared straight after construction. Every future is
 * awaited with a five-second limit, so a hung request fails the test instead of blocking it.
 */
package dev.cloak.common;

import dev.cloak.common.api.ApiException;
import dev.cloak.common.api.ApiModels;
import dev.cloak.common.api.CloakApi;
import dev.cloak.common.cache.Hashing;
import dev.cloak.stubs.api.CloakApiServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** CloakCore and CloakApi against the Cloak API stand-in started in-process. */
class ApiServerTest {
    /**
     * These are fixed identifiers the tests expect the server to know. LOCAL is the player who
     * links. FRIEND already has an animated cape, a slim skin and an aura. FOREST is a nature
     * cape, and GOLD is refused without premium.
     */
    static final UUID LOCAL = UUID.fromString("11111111-2222-4333-8444-555555555555");
    static final UUID FRIEND = UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7");
    static final String FOREST = "c0000000-0000-4000-8000-000000000003", GOLD = "c0000000-0000-4000-8000-000000000008";

    @TempDir Path dir;
    CloakApiServer server;
    CloakCore core;
    String base;

    @BeforeEach
    void setUp() {
        // Port 0 is passed instead of a fixed port, so the real port is read back from the server
        // to build base.
        server = CloakApiServer.start(0);
        base = "http://localhost:" + server.port();
        // The property is set only around construction, so the core must read it there. The
        // finally block clears it even if construction throws, so it cannot leak into later tests.
        System.setProperty("cloak.api", base);
        try {
            core = new CloakCore(new Platform() {
                public Path gameDirectory() { return dir.resolve("game"); }
                public Path configDirectory() { return dir.resolve("config"); }
                public String minecraftVersion() { return "26.3"; }
                public String modVersion() { return "test"; }
                // Main-thread tasks run inline on whichever thread submits them, so no game loop
                // is needed.
                public Executor mainThread() { return Runnable::run; }
                public UUID localPlayerId() { return LOCAL; }
                public String localPlayerName() { return "Tester"; }
                public void joinMojangSession(String serverId) { }
            });
        } finally {
            System.clearProperty("cloak.api");
        }
    }

    @AfterEach
    void tearDown() {
        // The core is shut down before the server stops, so its background work ends while the
        // server can still answer.
        core.shutdown();
        server.stop();
    }

    /**
     * A timeout surfaces as a TimeoutException and fails the calling test.
     */
    static <T> T get(CompletableFuture<T> f) throws Exception { return f.get(5, TimeUnit.SECONDS); }

    static ApiException fails(CompletableFuture<?> f) {
        // ApiException.from unwraps the ExecutionException, so callers can assert on the status
        // and code the request failed with.
        return ApiException.from(assertThrows(ExecutionException.class, () -> f.get(5, TimeUnit.SECONDS)));
    }

    /**
     * Polls every 20 ms until the condition holds, and fails once ms milliseconds have passed.
     */
    static void await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Builds a second client against the same server with a chosen token, used to prove an old
     * token is now refused with 401.
     */
    CloakApi apiWithToken(String token) { return new CloakApi(() -> base, () -> token, "test", "26.3"); }

    String link(String code) throws Exception {
        // Checking the prefix makes a link that returns some other token shape fail here rather
        // than later.
        String token = get(core.link(code)).deviceToken;
        assertTrue(token.startsWith("cloak_dt_"), token);
        return token;
    }

    @Test
    void linkThenAccountThenUnlink() throws Exception {
        assertTrue(get(core.api().probe(base)));
        // probe answers false for a non-http URL instead of failing the future.
        assertFalse(get(core.api().probe("ftp://localhost")), "not http: no API, and no throw");
        assertFalse(core.isLinked());
        ApiModels.LinkResponse res = get(core.link("abc72k"));
        assertEquals(LOCAL.toString(), res.minecraft.uuid);
        assertTrue(core.isLinked());
        ApiModels.Me me = get(core.refreshAccount());
        assertEquals("alice", me.username);
        assertFalse(me.premium);
        assertEquals(LOCAL.toString(), me.minecraftAccounts.get(0).uuid);
        get(core.unlink());
        assertFalse(core.isLinked());
        assertNull(core.account());
        assertEquals(401, fails(apiWithToken(res.deviceToken).me()).status());
        // The first code is sent again in a different spelling, uppercase with a dash, and the
        // server still refuses it.
        assertEquals(400, fails(core.link("ABC-72K")).status(), "a code links once");
    }

    @Test
    void wrongCodeIsRefused() {
        ApiException e = fails(core.link("ZZZ-999"));
        assertEquals(400, e.status());
        assertEquals("invalid_code", e.code());
        assertEquals("That link code is invalid or has already been used.", e.getMessage());
        assertFalse(core.isLinked());
    }

    @Test
    void rotateTokenRevokesTheOldOne() throws Exception {
        // This code links a different account, whose username is bob.
        String old = link("XYZ-234");
        get(core.rotateToken());
        assertTrue(core.isLinked());
        assertEquals("bob", get(core.refreshAccount()).username);
        // After rotation the core still works with its new token, while the old one gets 401.
        assertEquals(401, fails(apiWithToken(old).me()).status());
    }

    @Test
    void equipAndUnequipSeenByResolve() throws Exception {
        link("XYZ-234");
        ApiModels.CatalogResponse nature = get(core.api().catalog("nature"));
        assertTrue(nature.capes.stream().allMatch(c -> "nature".equals(c.category)));
        ApiModels.Cape forest = nature.capes.stream().filter(c -> c.id.equals(FOREST)).findFirst().orElseThrow();
        // A null category asks for the whole catalogue, which must hold at least 14 capes.
        assertTrue(get(core.api().catalog(null)).capes.size() >= 14);

        get(core.equip(forest));
        ApiModels.ResolvedCape r = get(core.api().resolve(List.of(LOCAL))).players.get(LOCAL.toString());
        assertEquals(FOREST, r.capeId);
        assertTrue(r.isValid());
        // The resolved hash must equal the SHA-256 of the bytes served at textureUrl.
        assertEquals(r.hash, Hashing.sha256(get(core.api().download(r.textureUrl))));
        // Expected errors are 402 for a premium cape and 404 for an id the server lacks.
        assertEquals(402, fails(core.api().equip(GOLD)).status());
        assertEquals(404, fails(core.api().equip("c0000000-0000-4000-8000-0000000000ff")).status());

        get(core.unequip());
        assertNull(get(core.api().resolve(List.of(LOCAL))).players.get(LOCAL.toString()));
        ApiModels.ResolveResponse friend = get(core.api().resolve(List.of(FRIEND)));
        // FRIEND's resolve carries a 4-frame cape, a slim skin and an aura with 2 layers.
        assertEquals(4, friend.players.get(FRIEND.toString()).frameCount);
        assertTrue(friend.skins.get(FRIEND.toString()).slim());
        assertEquals(2, friend.cosmetics.get(FRIEND.toString()).aura.layers.size());
    }

    @Test
    void favouriteAddAndRemove() throws Exception {
        link("ABC-72K");
        get(core.api().favorite(FOREST, true));
        ApiModels.MyCapesResponse mine = get(core.api().myCapes());
        // Favourites come back both as ids and as full cape entries.
        assertEquals(List.of(FOREST), mine.favoriteIds);
        assertEquals(FOREST, mine.favorites.get(0).id);
        get(core.api().favorite(FOREST, false));
        assertTrue(get(core.api().myCapes()).favoriteIds.isEmpty());
        assertEquals(404, fails(core.api().favorite("c0000000-0000-4000-8000-0000000000ff", true)).status());
    }

    @Test
    void uploadNeedsPremium() throws Exception {
        link("ABC-72K");
        byte[] png;
        try (var in = CloakApiServer.class.getResourceAsStream("/stubs/api/snow.png")) { png = in.readAllBytes(); }
        // Upload is refused with 402 until setPremium flips the account on the server directly,
        // without going through the API.
        ApiException e = fails(core.api().upload(png, "my cape.png", "Mine"));
        assertEquals(402, e.status());
        assertTrue(e.isPremiumRequired());

        server.setPremium("alice", true);
        ApiModels.Cape cape = get(core.api().upload(png, "my cape.png", "Mine")).cape;
        assertEquals("custom", cape.kind);
        assertEquals("Mine", cape.name);
        // The uploaded cape is keyed by the SHA-256 of the exact bytes sent.
        assertEquals(Hashing.sha256(png), cape.hash);
        ApiModels.MyCapesResponse mine = get(core.api().myCapes());
        assertTrue(mine.premium);
        assertEquals(cape.id, mine.uploads.get(0).id);
        get(core.api().equip(cape.id));
    }

    @Test
    void downloadGuards() throws Exception {
        // No link is made here, so the catalogue and downloads work without a device token.
        ApiModels.Cape forest = get(core.api().catalog("nature")).capes.get(0);
        // Both a URL on another host and the right URL switched to https fail with bad_url.
        assertEquals("bad_url", fails(core.api().download("http://example.org/textures/" + forest.hash + ".png")).code());
        assertEquals("bad_url", fails(core.api().download(forest.textureUrl.replace("http:", "https:"))).code());
        ApiModels.ResolvedCape bad = forest.toResolved();
        // Replacing only the expected hash makes the fetcher reject bytes that would otherwise
        // pass, with hash_mismatch.
        bad.hash = "0".repeat(64);
        assertEquals("hash_mismatch", fails(core.fetcher().fetch(bad)).code());
        assertEquals(forest.hash, Hashing.sha256(get(core.fetcher().fetch(forest.toResolved()))));
    }

    @Test
    void serverErrorTakesTheTransientPath() throws Exception {
        // The server answers every resolve with 503 until told otherwise.
        server.failResolveWith(503);
        AtomicInteger notices = new AtomicInteger();
        CountDownLatch noticed = new CountDownLatch(1);
        core.setNotifier((title, message) -> { notices.incrementAndGet(); noticed.countDown(); });
        core.resolver().request(FRIEND);
        // request only queues FRIEND. start begins the resolver's work, and the first failed batch
        // raises the notice.
        core.start();
        assertTrue(noticed.await(5, TimeUnit.SECONDS));
        ApiException first = core.resolver().lastError();
        assertTrue(first.isTransient());
        assertEquals(503, first.status());
        // A transient failure re-queues the batch and leaves FRIEND unresolved, rather than
        // dropping the request.
        assertTrue(core.resolver().hasPending(), "batch re-queued");
        assertNull(core.resolver().get(FRIEND));

        get(core.resolver().flush());
        // A flush during backoff does not send, so lastError is still the very same object.
        assertSame(first, core.resolver().lastError(), "backoff holds the retry");
        // Waits up to eight seconds for backoff to expire and a retry to fail with a new
        // exception, while the batch stays pending.
        await(() -> core.resolver().lastError() != first, 8000);
        assertTrue(core.resolver().hasPending());
        // The second failure belongs to the same streak, so the count stays at one.
        assertEquals(1, notices.get(), "one notice per failure streak");
    }
}
