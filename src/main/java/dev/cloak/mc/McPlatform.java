/*
 * Adapts the running Minecraft client to the Platform interface the common core uses. Directories
 * and mod version come from the loader hooks, the Minecraft version from a bundled properties file
 * read once at construction, and player identity from the client's User captured at creation; the
 * client itself serves as the main-thread executor.
 */
package dev.cloak.mc;

import dev.cloak.common.Platform;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

final class McPlatform implements Platform {
    private final LoaderHooks hooks;
    private final String modVersion;
    private final String mcVersion;
    private final Minecraft client = Minecraft.getInstance();
    private final User user = client.getUser();

    McPlatform(LoaderHooks hooks) {
        this.hooks = hooks;
        this.modVersion = hooks.modVersion();
        String mc = "unknown";
        // A missing resource or any read failure leaves the version as "unknown".
        try (var in = McPlatform.class.getResourceAsStream("/cloak-build.properties")) {
            if (in != null) {
                java.util.Properties p = new java.util.Properties();
                p.load(in);
                mc = p.getProperty("minecraft_version", mc);
            }
        } catch (Exception ignored) {}
        this.mcVersion = mc;
    }

    @Override public Path gameDirectory() { return hooks.gameDirectory(); }

    @Override public Path configDirectory() { return hooks.configDirectory(); }

    @Override public String minecraftVersion() { return mcVersion; }

    @Override public String modVersion() { return modVersion; }

    @Override public Executor mainThread() { return client; }

    /**
     * Both identity getters return null when the client has no user.
     */
    @Override public UUID localPlayerId() { return user == null ? null : user.getProfileId(); }

    @Override public String localPlayerName() { return user == null ? null : user.getName(); }

    @Override public void joinMojangSession(String serverId) throws Exception {
        // Any exception from the session service propagates to the caller.
        client.services().sessionService().joinServer(
                user.getProfileId(), user.getAccessToken(), serverId);
    }
}
