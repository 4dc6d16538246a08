/* Stand-in for NeoForge's ModContainer: only the mod info's version (from META-INF/neoforge.mods.toml). */
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModContainer {
	private final String version;

	public ModContainer(String version) {
		this.version = version;
	}

	public IModInfo getModInfo() {
		return () -> version;
	}
}
