package dev.cloak.mc;

import dev.cloak.common.CloakLog;
import dev.cloak.mc.cosmetic.CosmeticLayer;
import dev.cloak.mc.cosmetic.CosmeticState;
import dev.cloak.mc.gui.PauseMenuButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Opt-in self-verification ({@code -Dcloak.selftest=true}): once the
 * player renderers are built (or after a timeout) it checks via
 * {@code instanceof} and declared-member probes that the mixins and hooks
 * took effect, logs PASS/FAIL, and stops the game.
 */
final class SelfTest {
	/**
	 * Read once at class load; changing the property later has no effect.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("cloak.selftest");
	private static int ticks;
	private static boolean checked;

	private SelfTest() {
	}

	static void tick(Minecraft mc) {
		if (!ENABLED) return;
		ticks++;
		// Wait at least 60 ticks and for both player renderers (normal +
		// slim) to have been constructed, but give up waiting after 2400.
		boolean renderersReady = CosmeticLayer.installed >= 2;
		// The 2400-tick limit makes the test run and report failures even when the renderers never
		// appear.
		if ((ticks < 60 || !renderersReady) && ticks < 2400) return;

		// This guard makes the check run at most once, even if stop does not take effect
		// immediately.
		if (checked) return;
		checked = true;

		List<String> failures = new ArrayList<>();

		if (!(new AvatarRenderState() instanceof WavyCape.State)) {
			failures.add("AvatarRenderStateMixin");
		}
		if (!hasCloakMember(AvatarRenderer.class)) {
			failures.add("AvatarRendererMixin");
		}
		if (!hasCloakMember(CapeLayer.class)) {
			failures.add("CapeLayerMixin");
		}
		if (!hasCloakMember(AbstractClientPlayer.class)) {
			failures.add("AbstractClientPlayerMixin");
		}
		if (!(new AvatarRenderState() instanceof CosmeticState)) {
			failures.add("CosmeticState (render state mixin)");
		}
		if (CosmeticLayer.installed < 2) {
			failures.add("CosmeticLayer installed on " + CosmeticLayer.installed
				+ " player renderers");
		}
		if (PauseMenuButton.initEvents == 0) {
			failures.add("screen init event");
		}
		if (CloakClient.get() == null
			|| Arrays.stream(mc.options.keyMappings)
			.noneMatch(k -> k == CloakClient.get().openMenuKey())) {
			failures.add("key mapping");
		}
		if (CloakClient.get() == null || CloakClient.get().core() == null) {
			failures.add("core not started");
		}

		CloakLog.info(failures.isEmpty()
			? "CLOAK SELFTEST PASS (26.3)"
			: "CLOAK SELFTEST FAIL: " + failures);
		// The game stops whether the test passes or fails.
		mc.stop();
	}

	private static boolean hasCloakMember(Class<?> c) {
		// This relies on injected members carrying a cloak$ prefix; an unrelated member with that
		// substring also passes.
		return Arrays.stream(c.getDeclaredMethods()).anyMatch(m -> m.getName().contains("cloak$"))
			|| Arrays.stream(c.getDeclaredFields()).anyMatch(f -> f.getName().contains("cloak$"));
	}
}
