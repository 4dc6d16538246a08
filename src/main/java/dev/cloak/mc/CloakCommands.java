/*
 * Builds the /cloak Brigadier command tree, generic over the source type S so each loader can
 * register it with its own reply hooks. The bare command opens the menu; link and unlink start
 * asynchronous core calls and reply once they complete; status and reload act at once on the
 * core's current state. Every subcommand first fetches the core and returns 0 when the client has
 * not started it.
 */
package dev.cloak.mc;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.cloak.common.CloakCore;
import dev.cloak.common.api.ApiException;
import dev.cloak.common.api.ApiModels;

import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

/**
 * /cloak subcommands shared by the loaders; each loader passes its own
 * reply hooks as the two {@link BiConsumer}s below.
 */
public final class CloakCommands {
	private CloakCommands() {
	}

	public static <S> LiteralArgumentBuilder<S> create(
		BiConsumer<S, Component> feedback, BiConsumer<S, Component> error
	) {
		return LiteralArgumentBuilder.<S>literal("cloak")
			.executes(ctx -> {
				// Opening is scheduled through execute rather than done inside the command
				// callback; returning 1 reports one success to Brigadier.
				Minecraft.getInstance().execute(CloakClient::openMenu);
				return 1;
			})
			.then(LiteralArgumentBuilder.<S>literal("link")
				.then(RequiredArgumentBuilder.<S, String>argument("code", StringArgumentType.word())
					.executes(ctx -> {
						CloakCore core = core();
						if (core == null) return 0;
						String code = StringArgumentType.getString(ctx, "code");
						// The source is captured now so the asynchronous callback can still reply
						// to the same sender after this handler has returned.
						S src = ctx.getSource();
						feedback.accept(src, Component.literal("Linking your Minecraft account…")
							.withStyle(ChatFormatting.GRAY));
						// The completion may run on any thread, so the reply is moved back to the
						// client thread; failures are turned into a readable message by
						// ApiException.from.
						core.link(code).whenComplete((res, err) -> Minecraft.getInstance().execute(() -> {
							if (err != null) {
								error.accept(src, Component.literal(ApiException.from(err).getMessage()));
							} else {
								feedback.accept(src, Component.literal(
										"Linked! Your capes will now sync to " + res.minecraft.username + ".")
									.withStyle(ChatFormatting.GREEN));
							}
						}));
						return 1;
					})))
			.then(LiteralArgumentBuilder.<S>literal("unlink")
				.executes(ctx -> {
					CloakCore core = core();
					if (core == null) return 0;
					S src = ctx.getSource();
					// This completion ignores both the result and the error, so the same message
					// is printed whatever the call's outcome.
					core.unlink().whenComplete((v, err) -> Minecraft.getInstance().execute(() ->
						feedback.accept(src, Component.literal("This installation is no longer linked.")
							.withStyle(ChatFormatting.YELLOW))));
					return 1;
				}))
			.then(LiteralArgumentBuilder.<S>literal("status")
				.executes(ctx -> {
					CloakCore core = core();
					if (core == null) return 0;
					S src = ctx.getSource();
					ApiModels.Me account = core.account();
					ApiException err = core.resolver().lastError();
					feedback.accept(src, Component.literal(
						"CloakMC " + core.platform().modVersion()
							+ " for Minecraft 26.3 (" + CloakClient.get().hooks().loader() + ")"));
					// Three cases: a loaded account shows its name and Premium flag, linked
					// without an account yet shows loading, otherwise the link hint.
					feedback.accept(src, Component.literal(account != null
						? "Linked to " + account.username + (account.premium ? " (Premium)" : "")
						: core.isLinked() ? "Linked (loading account…)" : "Not linked. Use /cloak link <code>."));
					// A null last error prints online in green; any error prints its message in
					// red.
					feedback.accept(src, Component.literal(err == null
						? "CloakMC services: online"
						: "CloakMC services: " + err.getMessage()
					).withStyle(err == null ? ChatFormatting.GREEN : ChatFormatting.RED));
					feedback.accept(src, Component.literal("API: " + core.config().apiUrl)
						.withStyle(ChatFormatting.DARK_GRAY));
					return 1;
				}))
			.then(LiteralArgumentBuilder.<S>literal("reload")
				.executes(ctx -> {
					// Drop the cached resolution of every player in the level
					// and refresh the account so capes are fetched again.
					CloakCore core = core();
					if (core == null) return 0;
					Minecraft mc = Minecraft.getInstance();
					// With no level loaded nothing is invalidated and only the account refresh
					// runs.
					if (mc.level != null) {
						for (AbstractClientPlayer p : mc.level.players()) {
							core.resolver().invalidate(p.getUUID());
						}
					}
					core.refreshAccount();
					feedback.accept(ctx.getSource(),
						Component.literal("Refreshing capes…").withStyle(ChatFormatting.GRAY));
					return 1;
				}));
	}

	/**
	 * Returns null when CloakClient.get() is null, which lets each handler bail out with 0.
	 */
	private static CloakCore core() {
		CloakClient client = CloakClient.get();
		return client == null ? null : client.core();
	}
}
