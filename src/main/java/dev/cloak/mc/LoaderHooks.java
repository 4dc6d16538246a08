package dev.cloak.mc;

import java.nio.file.Path;

public interface LoaderHooks {
	String loader();

	Path gameDirectory();

	/** The loader's config directory. */
	Path configDirectory();

	String modVersion();
}
