/*
 * Builds the config, token store, API client, caches, resolver and texture fetcher from the
 * platform's directories, then drives them from two daemon thread pools. start() must run once
 * after construction: it seeds the resolver from disk, picks the API domain, schedules a 250 ms
 * flush, a 30 s persist and an hourly prune, and refreshes the account. Account calls return
 * futures that update the token store, the local player's resolver entry and the cached account.
 * shutdown() writes a last snapshot before stopping both pools.
 */
package dev.cloak.common;

import dev.cloak.common.api.ApiException;
import dev.cloak.common.api.ApiModels;
import dev.cloak.common.api.CloakApi;
import dev.cloak.common.auth.TokenStore;
import dev.cloak.common.cache.ResolutionStore;
import dev.cloak.common.cache.TextureCache;
import dev.cloak.common.config.CloakConfig;
import dev.cloak.common.sync.CapeResolver;
import dev.cloak.common.sync.TextureFetcher;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/** Loader-agnostic CloakMC client runtime. */
public final class CloakCore {
    private static final long NOTICE_INTERVAL_MS = 10 * 60 * 1000L;

    private final Platform platform;
    private final CloakConfig config;
    private final TokenStore tokens;
    private final CloakApi api;
    private final CapeResolver resolver;
    private final TextureCache textureCache;
    private final ResolutionStore resolutionStore;
    private final TextureFetcher fetcher;
    private final ScheduledExecutorService scheduler;
    private final ExecutorService io;

    /**
     * Written from API completion threads and read by callers, hence volatile; null when there is
     * no player, no token, or a revoked token.
     */
    private volatile ApiModels.Me account;
    /**
     * Starts as a no-op so notice() before setNotifier() does nothing rather than failing.
     */
    private volatile BiConsumer<String, String> notifier = (t, m) -> {};
    private volatile long lastNoticeAt;

    public CloakCore(Platform platform) {
        this.platform = platform;
        Path root = platform.gameDirectory().resolve("cloak");
        Path cacheDir = root.resolve("cache");
        this.config = CloakConfig.load(platform.configDirectory());
        this.tokens = new TokenStore(root);
        this.scheduler = Executors.newSingleThreadScheduledExecutor(daemon("Cloak-Sync"));
        this.io = Executors.newFixedThreadPool(2, daemon("Cloak-IO"));
        // Both lambdas read config.apiUrl and the current player's token each time they are
        // called, so later changes reach the client.
        this.api = new CloakApi(() -> config.apiUrl, () -> tokens.get(platform.localPlayerId()),
            platform.modVersion(), platform.minecraftVersion());
        // The long literal keeps the byte count in long arithmetic; for example 64 MB becomes
        // 67,108,864 bytes.
        this.textureCache = new TextureCache(cacheDir, config.cacheSizeMb * 1024L * 1024L, System::currentTimeMillis);
        this.resolutionStore = new ResolutionStore(cacheDir);
        this.resolver = new CapeResolver(api::resolve, System::currentTimeMillis);
        this.fetcher = new TextureFetcher(textureCache, api::download, io, System::currentTimeMillis);
    }

    private static ThreadFactory daemon(String name) {
        // Daemon threads do not keep the JVM alive at exit; they run one step below normal
        // priority.
        return r -> { Thread t = new Thread(r, name); t.setDaemon(true); t.setPriority(Thread.NORM_PRIORITY - 1); return t; };
    }

    /** Starts the background sync, persistence and cleanup work. */
    public void start() {
        // Loading saved resolutions and deleting stale textures touch disk, so they run on the IO
        // pool instead of the calling thread.
        io.execute(() -> {
            resolver.seed(resolutionStore.load());
            int removed = textureCache.cleanup();
            if (removed > 0) CloakLog.info("Removed " + removed + " stale cached cape textures");
        });
        // Runs on the caller and can block up to 16 seconds, two 8-second probes, before the
        // schedules start.
        selectDomain();
        scheduler.scheduleWithFixedDelay(this::safeFlush, 1000, 250, TimeUnit.MILLISECONDS);
        scheduler.scheduleWithFixedDelay(this::persist, 30, 30, TimeUnit.SECONDS);
        // Passes six hours, 21,600,000 ms, to the resolver prune and trims the texture cache
        // again.
        scheduler.scheduleWithFixedDelay(() -> { resolver.prune(6 * 60 * 60 * 1000L); textureCache.cleanup(); }, 1, 1, TimeUnit.HOURS);
        refreshAccount();
    }

    private void selectDomain() {
        // A user-set API URL is never probed; if both probes fail, the primary URL stays.
        if (!config.usesDefaultApi()) return;
        try {
            if (api.probe(CloakConstants.DEFAULT_API_URL).get(8, TimeUnit.SECONDS)) return;
            if (api.probe(CloakConstants.FALLBACK_API_URL).get(8, TimeUnit.SECONDS)) {
                config.apiUrl = CloakConstants.FALLBACK_API_URL;
                config.websiteUrl = CloakConstants.FALLBACK_API_URL;
                CloakLog.info("Primary domain unreachable; using " + CloakConstants.FALLBACK_API_URL);
            }
        } catch (Exception e) { CloakLog.warn("Domain check failed", e); }
    }

    /**
     * Tasks given to scheduleWithFixedDelay must catch their own exceptions, since one that
     * escapes cancels all later runs.
     */
    private void safeFlush() {
        try {
            // Notifies only when the error moves from none to a transient one, so a lasting outage
            // gives one notice, not one per tick.
            ApiException before = resolver.lastError();
            resolver.flush().whenComplete((ignored, error) -> {
                ApiException after = resolver.lastError();
                if (after != null && before == null && after.isTransient()) {
                    notice("CloakMC", "CloakMC services are temporarily unavailable. Your cached cape will continue to be used.");
                }
            });
        } catch (RuntimeException e) { CloakLog.warn("Cape sync tick failed", e); }
    }

    /**
     * drainForSave may return null, in which case only the texture cache is saved.
     */
    private void persist() {
        try {
            Map<UUID, ResolutionStore.Stored> snapshot = resolver.drainForSave();
            if (snapshot != null) resolutionStore.save(snapshot);
            textureCache.save();
        } catch (RuntimeException e) { CloakLog.warn("Could not persist cape caches", e); }
    }

    public void shutdown() {
        // The final persist runs before shutdownNow interrupts work still running on either pool.
        persist();
        scheduler.shutdownNow();
        io.shutdownNow();
    }

    /** Shows at most one low-priority notification per fixed interval. */
    public void notice(String title, String message) {
        long now = System.currentTimeMillis();
        // With toasts off the timestamp is not updated. Example: a notice at 0 ms blocks others
        // until 600,000 ms.
        if (!config.showErrorToasts || now - lastNoticeAt < NOTICE_INTERVAL_MS) return;
        lastNoticeAt = now;
        platform.mainThread().execute(() -> notifier.accept(title, message));
    }

    public void setNotifier(BiConsumer<String, String> notifier) { this.notifier = notifier; }
    public CloakConfig config() { return config; }
    public CloakApi api() { return api; }
    public CapeResolver resolver() { return resolver; }
    public TextureFetcher fetcher() { return fetcher; }
    public Platform platform() { return platform; }
    public ApiModels.Me account() { return account; }
    public boolean isLinked() { return tokens.get(platform.localPlayerId()) != null; }

    public CompletableFuture<ApiModels.Me> refreshAccount() {
        UUID local = platform.localPlayerId();
        // Without a player or token there is nothing to ask for, so the account is cleared.
        if (local == null || tokens.get(local) == null) {
            account = null;
            return CompletableFuture.completedFuture(null);
        }
        return api.me().handle((res, err) -> {
            if (err != null) {
                ApiException e = ApiException.from(err);
                // Only a 401 clears the stored token; other errors leave the link. The rethrow
                // makes the returned future fail either way.
                if (e.isUnauthorized()) {
                    CloakLog.info("Device token was revoked; unlinking locally.");
                    tokens.remove(local);
                    account = null;
                }
                throw e;
            }
            account = res.user;
            return res.user;
        });
    }

    public CompletableFuture<ApiModels.LinkResponse> link(String code) {
        UUID local = platform.localPlayerId();
        String name = platform.localPlayerName();
        if (local == null || name == null) {
            return CompletableFuture.failedFuture(new ApiException(400, "no_player", "Not signed in to Minecraft.", 0));
        }
        return api.challenge()
            .thenApplyAsync(ch -> {
                if (ch.mojangVerification) {
                    try { platform.joinMojangSession(ch.serverId); }
                    catch (Exception e) { throw new ApiException(401, "mojang_join_failed",
                        "Could not verify your Minecraft session. Restart the launcher and try again.", 0); }
                }
                return ch;
            }, io)
            .thenCompose(ch -> api.link(code.trim().toUpperCase(Locale.ROOT), ch.challengeId, name,
                ch.mojangVerification ? null : local, deviceName()))
            .thenApply(res -> {
                // Stores the token, drops the local resolver entry so it is fetched again, and
                // starts an account refresh without waiting.
                tokens.put(local, res.deviceToken);
                resolver.invalidate(local);
                refreshAccount();
                return res;
            });
    }

    public CompletableFuture<Void> unlink() {
        UUID local = platform.localPlayerId();
        // A failed logout is turned into null so the local unlink still happens.
        CompletableFuture<?> call = isLinked() ? api.logout().exceptionally(e -> null) : CompletableFuture.completedFuture(null);
        return call.thenRun(() -> {
            if (local != null) {
                tokens.remove(local);
            }
            account = null;
        });
    }

    public CompletableFuture<Void> rotateToken() {
        UUID local = platform.localPlayerId();
        if (!isLinked()) return CompletableFuture.completedFuture(null);
        return api.rotateToken().thenAccept(res -> tokens.put(local, res.deviceToken));
    }

    private static String deviceName() {
        String os = System.getProperty("os.name", "Unknown OS");
        // Caps the name at 64 characters; for example "Minecraft on Windows 10" has 23 and stays
        // whole.
        return ("Minecraft on " + os).substring(0, Math.min(64, ("Minecraft on " + os).length()));
    }

    public CompletableFuture<Void> equip(ApiModels.Cape cape) {
        UUID local = platform.localPlayerId();
        return api.equip(cape.id).thenAccept(ok -> {
            // The local player's cape is set for the default TTL, two minutes, so the change shows
            // before the next resolve.
            if (local != null) resolver.put(local, cape.toResolved(), CapeResolver.DEFAULT_TTL_MS);
        });
    }

    public CompletableFuture<Void> unequip() {
        UUID local = platform.localPlayerId();
        return api.unequip().thenAccept(ok -> {
            if (local != null) resolver.put(local, null, CapeResolver.DEFAULT_TTL_MS);
        });
    }
}
