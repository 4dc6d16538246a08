/* Stand-in host (bootstrap): boots the real Mixin library on HostService, then runs the game Session inside HostLoader. */
package dev.cloak.stubs.host;

import java.lang.reflect.Method;
import java.nio.file.Path;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;

public final class Host {
	private Host() {
	}

	/** Arguments: fabric|forge|neoforge, game directory. */
	public static void main(String[] args) throws Throwable {
		if (args.length != 2 || !args[0].matches("fabric|forge|neoforge")) {
			System.err.println("usage: run-host <fabric|forge|neoforge> <game dir> [-Dkey=value...]");
			System.exit(2);
		}
		MixinBootstrap.init();
		Mixins.addConfiguration("cloak.mixins.json");
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		// gotoPhase is not public, so reflection moves Mixin through INIT to DEFAULT here, before
		// HostLoader defines any game class.
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, Phase.INIT);
		gotoPhase.invoke(null, Phase.DEFAULT);
		Thread.currentThread().setContextClassLoader(HostLoader.INSTANCE);
		HostLoader.INSTANCE.loadClass("dev.cloak.stubs.host.game.Session")
			.getMethod("run", String.class, Path.class).invoke(null, args[0], Path.of(args[1]));
		System.exit(0);
	}
}
