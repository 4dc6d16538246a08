/* Stand-in for Fabric Loader's ModContainer: only the metadata's version. */
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
	private final String version;

	ModContainer(String version) {
		this.version = version;
	}

	public ModMetadata getMetadata() {
		return () -> () -> version;
	}
}
