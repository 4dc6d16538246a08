package dev.cloak.mc;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.cloak.common.CloakCore;
import dev.cloak.common.CloakLog;
import dev.cloak.mc.compat.Compat;
import dev.cloak.mc.gui.CapeScreen;
import dev.cloak.mc.gui.PauseMenuButton;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

/** Fabric entrypoint: wires {@link CloakCore}, cape textures, keybind, commands and the pause-menu button. */
public final class CloakClient implements ClientModInitializer {
    /**
     * A single fixed toast id, so addOrUpdate replaces the visible Cloak toast instead of stacking
     * new ones.
     */
    private static final SystemToast.SystemToastId TOAST_ID = new SystemToast.SystemToastId(8000);

    private static CloakClient instance;
    public static CloakClient get() { return instance; }

    private CloakCore core;
    private CapeTextures textures;
    private KeyMapping openMenuKey;
    private int tickCounter;

    public CloakCore core() { return core; }
    public CapeTextures textures() { return textures; }

    @Override
    public void onInitializeClient() {
        try {
            // McPlatform reads the Minecraft instance and user while it is being constructed, so a
            // failure there is caught together with core startup.
            core = new CloakCore(new McPlatform());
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

        // Keybind that opens the cape menu.
        KeyMapping.Category category = KeyMapping.Category.register(
                net.minecraft.resources.Identifier.fromNamespaceAndPath("cloak", "main"));
        openMenuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.cloak.open_menu", 17, category));

        // Network work waits until the client has fully started and is shut down with it.
        ClientLifecycleEvents.CLIENT_STARTED.register(mc -> core.start());
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> core.shutdown());
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);

        ScreenEvents.AFTER_INIT.register(PauseMenuButton::onScreenInit);
        registerCommands();
        CloakLog.info("CloakMC initialised for Minecraft 26.3");
    }

    private void onTick(Minecraft mc) {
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

    private void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, ctx) ->
                dispatcher.register(ClientCommands.literal("cloak")
                        .executes(c -> {
                            // Deferred with execute, so the screen opens after command handling
                            // finishes instead of inside it.
                            Minecraft.getInstance().execute(CloakClient::openMenu);
                            return 1;
                        })
                        .then(ClientCommands.literal("link")
                                .then(ClientCommands.argument("code", StringArgumentType.word())
                                        .executes(c -> {
                                            String code = StringArgumentType.getString(c, "code");
                                            c.getSource().sendFeedback(Component.literal("Linking your Minecraft account…")
                                                    .withStyle(ChatFormatting.GRAY));
                                            core.link(code).whenComplete((res, err) ->
                                                    Minecraft.getInstance().execute(() -> {
                                                        if (err != null) {
                                                            c.getSource().sendError(Component.literal(
                                                                    dev.cloak.common.api.ApiException.from(err).getMessage()));
                                                        } else {
                                                            c.getSource().sendFeedback(Component.literal(
                                                                    "Linked! Your capes will now sync to "
                                                                    + res.minecraft.username + ".")
                                                                    .withStyle(ChatFormatting.GREEN));
                                                        }
                                                    }));
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("unlink")
                                .executes(c -> {
                                    // The confirmation is sent whatever the outcome; err is
                                    // ignored.
                                    core.unlink().whenComplete((v, err) ->
                                            Minecraft.getInstance().execute(() -> c.getSource().sendFeedback(
                                                    Component.literal("This installation is no longer linked.")
                                                            .withStyle(ChatFormatting.YELLOW))));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("status")
                                .executes(c -> {
                                    var account = core.account();
                                    var err = core.resolver().lastError();

                                    c.getSource().sendFeedback(Component.literal(
                                            "CloakMC " + core.platform().modVersion()
                                                    + " for Minecraft 26.3"));
                                    c.getSource().sendFeedback(Component.literal(account != null
                                            ? "Linked to " + account.username + (account.premium ? " (Premium)" : "")
                                            : core.isLinked() ? "Linked (loading account…)"
                                            : "Not linked. Use /cloak link <code>."));
                                    c.getSource().sendFeedback(Component.literal(err == null
                                                    ? "CloakMC services: online" : "CloakMC services: " + err.getMessage())
                                            .withStyle(err == null ? ChatFormatting.GREEN : ChatFormatting.RED));
                                    c.getSource().sendFeedback(Component.literal(
                                            "API: " + core.config().apiUrl).withStyle(ChatFormatting.DARK_GRAY));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("reload")
                                .executes(c -> {
                                    Minecraft mc = Minecraft.getInstance();
                                    if (mc.level != null) {
                                        for (AbstractClientPlayer p : mc.level.players()) {
                                            // Invalidation alone does not refetch; the 20-tick
                                            // request loop in onTick picks these players up again.
                                            core.resolver().invalidate(p.getUUID());
                                        }
                                    }
                                    core.refreshAccount();
                                    c.getSource().sendFeedback(Component.literal("Refreshing capes…")
                                            .withStyle(ChatFormatting.GRAY));
                                    return 1;
                                }))
        ));
    }
}
