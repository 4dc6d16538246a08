package dev.cloak.mc;

import dev.cloak.common.CloakCore;
import dev.cloak.common.CloakLog;
import dev.cloak.mc.compat.Compat;
import dev.cloak.mc.gui.CapeScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

/**
 * The loader-agnostic client: wires {@link CloakCore} and cape textures, owns the key binding and
 * the client tick. Each loader's entry class creates it through {@link #init} and registers the
 * key, tick, pause-menu hook and commands with its own events.
 */
public final class CloakClient {
    /**
     * A single fixed toast id, so addOrUpdate replaces the visible Cloak toast instead of stacking
     * new ones.
     */
    private static final SystemToast.SystemToastId TOAST_ID = new SystemToast.SystemToastId(8000);

    public static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(
            net.minecraft.resources.Identifier.fromNamespaceAndPath("cloak", "main"));

    private static CloakClient instance;
    public static CloakClient get() { return instance; }

    private final LoaderHooks hooks;
    private final KeyMapping openMenuKey = new KeyMapping("key.cloak.open_menu", 17, KEY_CATEGORY);
    private CloakCore core;
    private CapeTextures textures;
    private boolean started;
    private int tickCounter;

    private CloakClient(LoaderHooks hooks) { this.hooks = hooks; }

    public CloakCore core() { return core; }
    public CapeTextures textures() { return textures; }
    public LoaderHooks hooks() { return hooks; }
    /** The key that opens the cape menu; the loader registers it. */
    public KeyMapping openMenuKey() { return openMenuKey; }

    /** Builds the client for the calling loader; the loader then registers its events. */
    public static CloakClient init(LoaderHooks hooks) {
        CloakClient client = new CloakClient(hooks);
        client.initialize();
        return client;
    }

    private void initialize() {
        try {
            // McPlatform reads the Minecraft instance and user while it is being constructed, so a
            // failure there is caught together with core startup.
            core = new CloakCore(new McPlatform(hooks));
        } catch (RuntimeException e) {
            // Capes are cosmetic: a failed startup must not crash the game.
            CloakLog.warn("Cloak failed to start; capes are disabled for this session", e);
            // Returning before instance is set keeps get() null, and apply() and openMenu() check
            // for that and do nothing.
            return;
        }
        textures = new CapeTextures(core);
        // Set only after textures exists, so CapeRenderHook never sees an instance whose
        // textures() is null.
        instance = this;

        core.resolver().onCapeResolved(cape ->
                Minecraft.getInstance().execute(() -> textures.prefetch(cape)));
        core.setNotifier(CloakClient::toast);

        // Caches and tokens are persisted when the game ends, whichever loader runs it.
        Runtime.getRuntime().addShutdownHook(new Thread(core::shutdown, "Cloak-Shutdown"));
        CloakLog.info("CloakMC initialised for Minecraft 26.3 (" + hooks.loader() + ")");
    }

    /** Runs at the end of every client tick. */
    public void onClientTick(Minecraft mc) {
        SelfTest.tick(mc);
        if (core == null) return;
        // Network work waits until the client runs: the first tick starts it.
        if (!started) {
            started = true;
            core.start();
        }
        // Draining every queued click means a key held through a lag spike does not reopen the
        // menu on the next ticks.
        while (openMenuKey.consumeClick()) {
            // The menu only opens from gameplay, never on top of another screen.
            if (Compat.currentScreen(mc) == null) openMenu();
        }
        // Re-request the players in the level every 20 ticks.
        if (++tickCounter % 20 == 0 && mc.level != null) {
            for (AbstractClientPlayer p : mc.level.players()) {
                core.resolver().request(p.getUUID());
            }
        }
        // Every 1200 ticks, about once a minute, idle capes are released.
        if (tickCounter % 1200 == 0) textures.releaseUnused();
    }

    public static void openMenu() {
        Minecraft mc = Minecraft.getInstance();
        if (get() == null) return;
        Compat.setScreen(mc, new CapeScreen(Compat.currentScreen(mc)));
    }

    public static void toast(String title, String message) {
        Minecraft mc = Minecraft.getInstance();
        SystemToast.addOrUpdate(Compat.toasts(mc), TOAST_ID, Component.literal(title), Component.literal(message));
    }
}
