/*
 * Connects the loader-independent client core to Fabric at client startup. A LoaderHooks built on
 * FabricLoader supplies the loader name, directories and mod version to CloakClient.init, and the
 * key mapping and tick handler then come from the client that init returns.
 */
package dev.cloak.fabric;

import dev.cloak.mc.CloakClient;
import dev.cloak.mc.CloakCommands;
import dev.cloak.mc.LoaderHooks;
import dev.cloak.mc.gui.PauseMenuButton;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;

public final class CloakFabric implements ClientModInitializer {

  @Override
  public void onInitializeClient() {
    FabricLoader fl = FabricLoader.getInstance();
    CloakClient client = CloakClient.init(
      new LoaderHooks() {
        @Override
        public String loader() {
          // Reports "quilt" only when a mod with id quilt_loader is loaded, otherwise "fabric".
          return fl.isModLoaded("quilt_loader") ? "quilt" : "fabric";
        }

        @Override
        public Path gameDirectory() {
          return fl.getGameDir();
        }

        @Override
        public Path configDirectory() {
          return fl.getConfigDir();
        }

        @Override
        public String modVersion() {
          // "dev" when the mod container cannot be found
          return fl
            .getModContainer("cloak")
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("dev");
        }
      }
    );

    KeyMappingHelper.registerKeyMapping(client.openMenuKey());

    ClientTickEvents.END_CLIENT_TICK.register(client::onClientTick);

    // AFTER_INIT fires for every screen, so PauseMenuButton receives each screen and must pick out
    // the one it targets; new widgets are appended through Fabric's widget list for that screen.
    ScreenEvents.AFTER_INIT.register((mc, screen, w, h) ->
      PauseMenuButton.onScreenInit(screen, screen.children(), Screens.getWidgets(screen)::add)
    );

    // Feedback and error output go through method references on the Fabric command source.
    ClientCommandRegistrationCallback.EVENT.register((dispatcher, ctx) ->
      dispatcher.register(
        CloakCommands.create(FabricClientCommandSource::sendFeedback, FabricClientCommandSource::sendError)
      )
    );
  }
}
