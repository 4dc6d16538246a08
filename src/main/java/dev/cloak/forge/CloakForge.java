/*
 * Forge entry point that starts the shared CloakClient and wires it into Forge's event buses. The
 * client is created first because every listener registered afterwards captures it. Key mapping
 * registration, the client tick, pause-menu button injection and the /cloak client command are
 * each forwarded to shared code.
 */
package dev.cloak.forge;

import dev.cloak.mc.CloakClient;
import dev.cloak.mc.CloakCommands;
import dev.cloak.mc.LoaderHooks;
import dev.cloak.mc.gui.PauseMenuButton;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod("cloak")
public final class CloakForge {
    public CloakForge(FMLJavaModLoadingContext context) {
        // Read the version once here so the hook below returns a fixed string instead of querying
        // the mod container on every call.
        String version = context.getContainer().getModInfo().getVersion().toString();
        CloakClient client = CloakClient.init(new LoaderHooks() {
            @Override public String loader() { return "forge"; }
            @Override public Path gameDirectory() { return FMLPaths.GAMEDIR.get(); }
            @Override public Path configDirectory() { return FMLPaths.CONFIGDIR.get(); }
            @Override public String modVersion() { return version; }
        });

        // Registers the same KeyMapping object the client owns, so input checks elsewhere compare
        // against this exact instance.
        RegisterKeyMappingsEvent.BUS.addListener(event -> event.register(client.openMenuKey()));
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> client.onClientTick(Minecraft.getInstance()));

        // Passes the screen, its listener list and the event's addListener so the shared button
        // code can inspect and add widgets without Forge types.
        ScreenEvent.Init.Post.BUS.addListener(event ->
                PauseMenuButton.onScreenInit(event.getScreen(), event.getListenersList(), event::addListener));

        // Forge's command source is CommandSourceStack, so success replies go through sendSuccess
        // with a supplier and errors through sendFailure.
        RegisterClientCommandsEvent.BUS.addListener(event ->
                event.getDispatcher().register(CloakCommands.create(
                        (source, component) -> source.sendSuccess(() -> component, false),
                        CommandSourceStack::sendFailure)));
    }
}
