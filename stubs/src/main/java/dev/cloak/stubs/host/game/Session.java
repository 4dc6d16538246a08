/* Stand-in host (inside HostLoader): plays Minecraft and the chosen loader, driven by typed lines on standard input. */
package dev.cloak.stubs.host.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Session {
	/** What the host needs of a started loader: its screen-init and end-of-tick events, and its client command dispatch. */
	private record Loader(Consumer<Screen> screenInit, Runnable tick, Command command) {
	}

	private interface Command {
		void run(String line) throws CommandSyntaxException;
	}

	private final Minecraft mc;
	private final Loader loader;

	private Session(Minecraft mc, Loader loader) {
		this.mc = mc;
		this.loader = loader;
	}

	public static void run(String loaderName, Path gameDir) throws Exception {
		Minecraft mc = new Minecraft(gameDir, new User(System.getProperty("host.name", "Player"),
			UUID.fromString(System.getProperty("host.uuid", "5b0c4a62-3c1e-4f7a-9d2b-6e8f1a2b3c4d")), "host-access-token"));
		Loader loader = switch (loaderName) {
			case "fabric" -> fabric(mc, gameDir);
			case "forge" -> forge(mc, gameDir);
			default -> neoforge(mc, gameDir);
		};
		mc.setScreenInitHook(loader.screenInit);
		mc.createRenderers();
		// As the game starts: the title screen once the mod is loaded, then the level.
		mc.setScreen(new TitleScreen());
		mc.joinWorld();
		new Session(mc, loader).loop();
	}

	private static Loader fabric(Minecraft mc, Path dir) throws Exception {
		JsonObject meta = JsonParser.parseString(resource("fabric.mod.json")).getAsJsonObject();
		FabricLoader.getInstance().setup(dir, meta.get("id").getAsString(), meta.get("version").getAsString());
		// Each client entrypoint is read as a plain class name and built with its no-argument
		// constructor; Fabric Loader also accepts `Class::member` references and other language
		// adapters, which would fail here in Class.forName.
		for (JsonElement e : meta.getAsJsonObject("entrypoints").getAsJsonArray("client"))
			((ClientModInitializer) Class.forName(e.getAsString()).getConstructor().newInstance()).onInitializeClient();
		CommandDispatcher<FabricClientCommandSource> d = new CommandDispatcher<>();
		ClientCommandRegistrationCallback.EVENT.invoker().register(d, null);
		FabricClientCommandSource source = new FabricClientCommandSource();
		return new Loader(s -> ScreenEvents.AFTER_INIT.invoker().afterInit(mc, s, s.width, s.height),
			() -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc), line -> d.execute(line, source));
	}

	private static Loader forge(Minecraft mc, Path dir) throws Exception {
		String toml = resource("META-INF/mods.toml");
		net.minecraftforge.fml.loading.FMLPaths.setup(dir);
		// A fixed mod class is loaded and its @Mod id checked against mods.toml, whereas Forge
		// itself finds mods by scanning jars for the @Mod annotation.
		Class<?> mod = Class.forName("dev.cloak.forge.CloakForge");
		if (!mod.getAnnotation(net.minecraftforge.fml.common.Mod.class).value().equals(toml(toml, "modId")))
			throw new IllegalStateException(mod + ": @Mod id differs from mods.toml");
		mod.getConstructor(FMLJavaModLoadingContext.class).newInstance(
			new FMLJavaModLoadingContext(new net.minecraftforge.fml.ModContainer(toml(toml, "version"))));
		net.minecraftforge.client.event.RegisterKeyMappingsEvent.BUS.post(
			new net.minecraftforge.client.event.RegisterKeyMappingsEvent(mc.options));
		CommandDispatcher<CommandSourceStack> d = new CommandDispatcher<>();
		net.minecraftforge.client.event.RegisterClientCommandsEvent.BUS.post(
			new net.minecraftforge.client.event.RegisterClientCommandsEvent(d));
		CommandSourceStack source = new CommandSourceStack();
		return new Loader(s -> net.minecraftforge.client.event.ScreenEvent.Init.Post.BUS.post(
				new net.minecraftforge.client.event.ScreenEvent.Init.Post(s)),
			() -> TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post()),
			line -> d.execute(line, source));
	}

	private static Loader neoforge(Minecraft mc, Path dir) throws Exception {
		String toml = resource("META-INF/neoforge.mods.toml");
		net.neoforged.fml.loading.FMLPaths.setup(dir);
		Class<?> mod = Class.forName("dev.cloak.neoforge.CloakNeoForge");
		if (!mod.getAnnotation(net.neoforged.fml.common.Mod.class).value().equals(toml(toml, "modId")))
			throw new IllegalStateException(mod + ": @Mod id differs from neoforge.mods.toml");
		IEventBus modBus = BusBuilder.builder().build();
		// Only the (IEventBus, ModContainer) constructor is looked up, while NeoForge's FML also
		// fills other parameter lists, such as none or one that includes Dist.
		mod.getConstructor(IEventBus.class, net.neoforged.fml.ModContainer.class)
			.newInstance(modBus, new net.neoforged.fml.ModContainer(toml(toml, "version")));
		modBus.post(new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent(mc.options));
		CommandDispatcher<CommandSourceStack> d = new CommandDispatcher<>();
		NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RegisterClientCommandsEvent(d));
		CommandSourceStack source = new CommandSourceStack();
		return new Loader(s -> NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Init.Post(s)),
			() -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()), line -> d.execute(line, source));
	}

	private static String resource(String path) throws IOException {
		try (InputStream in = Session.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) throw new IOException("missing " + path);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The first `key = "value"` line of a TOML text (enough for the mod's own metadata file). */
	private static String toml(String text, String key) {
		// Only one-line, double-quoted values are read, with no TOML escapes and no table scoping,
		// so the first matching line in any section wins; unlike FML, a `${file.jarVersion}` value
		// is returned as written.
		Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(text);
		if (!m.find()) throw new IllegalStateException("no " + key + " in mods toml");
		return m.group(1);
	}

	private void loop() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; mc.isRunning() && (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty()) continue;
			try {
				if (line.equals("quit")) {
					System.out.println("> ok");
					return;
				}
				handle(line);
				System.out.println("> ok");
			} catch (Exception e) {
				System.out.println("> error: " + e);
			}
		}
	}

	private void handle(String line) throws Exception {
		if (line.startsWith("/")) {
			try {
				loader.command.run(line.substring(1));
			} catch (CommandSyntaxException e) {
				System.out.println("[chat] ERROR: " + e.getMessage());
			}
			return;
		}
		String[] w = line.split(" +");
		String rest = line.substring(w[0].length()).trim();
		switch (w[0]) {
			case "tick" -> {
				for (int i = Integer.parseInt(w[1]); i > 0 && mc.isRunning(); i--) {
					mc.runTasks();
					mc.tickScreen();
					loader.tick.run();
					Thread.sleep(50);
				}
			}
			case "press" -> Arrays.stream(mc.options.keyMappings).filter(k -> k.getName().equals(rest)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no key mapping " + rest)).click();
			case "pause" -> mc.setScreen(new PauseScreen(true));
			case "screen" -> print(mc.screen == null ? List.of("no screen") : mc.describeScreen());
			case "click" -> {
				if (w.length >= 3 && w[1].matches("-?[\\d.]+") && w[2].matches("-?[\\d.]+"))
					mc.click(Double.parseDouble(w[1]), Double.parseDouble(w[2]), w.length > 3 && w[3].equals("double"));
				else if (!mc.clickWidget(rest)) throw new IllegalArgumentException("no active widget " + rest);
			}
			case "type" -> mc.type(rest);
			case "key" -> mc.key(Integer.parseInt(w[1]));
			case "drop" -> mc.drop(List.of(Path.of(rest)));
			case "scroll" -> mc.scroll(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
			case "close" -> mc.closeScreen();
			case "player" -> mc.addPlayer(UUID.fromString(w[1]), w[2]);
			case "frame" -> print(mc.renderFrame());
			default -> throw new IllegalArgumentException("unknown line: " + line);
		}
	}

	private static void print(List<String> lines) {
		lines.forEach(System.out::println);
	}
}
