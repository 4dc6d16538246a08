/* Stand-in for Fabric Loader's FabricLoader: game/config dirs and the loaded mods, as the stand-in host sets them. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private final Map<String, ModContainer> mods = new HashMap<>();
	/**
	 * Null until setup runs; Fabric Loader sets these before mods load.
	 */
	private Path gameDir, configDir;

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	/** Host: the game directory (config under it) and one loaded mod. */
	public void setup(Path gameDir, String modId, String version) {
		this.gameDir = gameDir;
		this.configDir = gameDir.resolve("config");
		mods.put(modId, new ModContainer(version));
	}

	public boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	public Path getGameDir() {
		return gameDir;
	}

	public Path getConfigDir() {
		return configDir;
	}
}
