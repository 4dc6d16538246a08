/* Stand-in for Forge's ModContainer: only the mod info's version (from META-INF/mods.toml). */
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

public final class ModContainer {
	private final String version;

	public ModContainer(String version) {
		this.version = version;
	}

	public IModInfo getModInfo() {
		return () -> version;
	}
}
