/* Stand-in for Forge's FMLPaths: the game and config directories, as the stand-in host sets them. */
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
	GAMEDIR, CONFIGDIR;

	private Path path;

	/** Host: the game directory, with config under it. */
	public static void setup(Path gameDir) {
		GAMEDIR.path = gameDir;
		CONFIGDIR.path = gameDir.resolve("config");
	}

	public Path get() {
		return path;
	}
}
