package dev.cloak.common;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Executor;

/** Minimal services the shared runtime needs from the active Minecraft loader. */
public interface Platform {
    /**
     * The runtime keeps tokens and caches under a cloak folder inside this directory.
     */
    Path gameDirectory();
    Path configDirectory();
    String minecraftVersion();
    String modVersion();
    Executor mainThread();
    /**
     * May be null when no player is signed in; callers check for that.
     */
    UUID localPlayerId();
    String localPlayerName();
    /** Joins a Mojang session for the given server id to verify account ownership. */
    void joinMojangSession(String serverId) throws Exception;
}
