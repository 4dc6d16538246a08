/* Stand-in host (bootstrap): child-first class loader for game, loader stand-in and mod classes, each passed through the mixin transformer. */
package dev.cloak.stubs.host;

import java.io.IOException;
import java.io.InputStream;

final class HostLoader extends ClassLoader {
	static final HostLoader INSTANCE = new HostLoader();
	private static final String HOST = "dev.cloak.stubs.host.";
	private static final String[] CHILD = {"net.minecraft.", "com.mojang.", "net.fabricmc.api.", "net.fabricmc.loader.",
		"net.fabricmc.fabric.", "net.minecraftforge.", "net.neoforged.fml.", "net.neoforged.neoforge.",
		"net.neoforged.neoforgespi.", "net.neoforged.api.", "dev.cloak."};

	private HostLoader() {
		super("cloak-host", HostLoader.class.getClassLoader());
	}

	private static boolean isChild(String name) {
		// The host's own bootstrap classes (directly in dev.cloak.stubs.host) stay with the parent.
		if (name.startsWith(HOST)) return name.indexOf('.', HOST.length()) >= 0;
		for (String p : CHILD) if (name.startsWith(p)) return true;
		return false;
	}

	/** The untransformed bytes of a class on the class path (JDK classes included), or null. */
	static byte[] bytes(String name) throws IOException {
		try (InputStream in = getSystemResourceAsStream(name.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!isChild(name)) return super.loadClass(name, resolve);
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c != null) return c;
			byte[] b;
			try {
				b = bytes(name);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
			if (b == null) throw new ClassNotFoundException(name);
			// Mixin classes themselves are refused here by the transformer (accessor interfaces excepted).
			b = HostService.transformer().transformClassBytes(name, name, b);
			return defineClass(name, b, 0, b.length);
		}
	}
}
