/*
 * Connects the shared client core to NeoForge at client start-up. The constructor gives
 * CloakClient.init a LoaderHooks that reports the loader name, the game and config directories and
 * the mod version. It then adds listeners: key mappings on the mod bus, and client tick,
 * pause-screen setup and client commands on the game bus. Each listener calls into the one client
 * instance that init returns.
 */
package dev.cloak.neoforge;

import dev.cloak.mc.CloakClient;
import dev.cloak.mc.CloakCommands;
import dev.cloak.mc.LoaderHooks;
import dev.cloak.mc.gui.PauseMenuButton;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge entry point. A client-only mod: {@code dist = Dist.CLIENT}.
 */
@Mod(value = "cloak", dist = Dist.CLIENT)
public final class CloakNeoForge {

    public CloakNeoForge(IEventBus modBus, ModContainer container) {
        // Read once and captured, so modVersion returns this same string on every call.
        final String version = container.getModInfo().getVersion().toString();

        CloakClient client = CloakClient.init(new LoaderHooks() {
            @Override public String loader() { return "neoforge"; }
            // FMLPaths is looked up on each call instead of being cached here.
            @Override public Path gameDirectory() { return FMLPaths.GAMEDIR.get(); }
            @Override public Path configDirectory() { return FMLPaths.CONFIGDIR.get(); }
            @Override public String modVersion() { return version; }
        });

        // Keybinds (mod-bus event).
        modBus.addListener(RegisterKeyMappingsEvent.class, e -> {
            // The category is registered in the same event, ahead of the menu key.
            e.registerCategory(CloakClient.KEY_CATEGORY);
            e.register(client.openMenuKey());
        });

        // Per-tick client update (game-bus event).
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                e -> client.onClientTick(Minecraft.getInstance()));

        // Add a button to the pause menu.
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Init.Post.class,
                e -> PauseMenuButton.onScreenInit(e.getScreen(), e.getListenersList(), e::addListener));

        // Client commands.
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, e ->
                e.getDispatcher().register(CloakCommands.create(
                        (s, c) -> s.sendSuccess(() -> c, false),
                        CommandSourceStack::sendFailure)));
    }
}
