package dev.cloak.mc.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.cloak.common.api.ApiModels;
import dev.cloak.common.api.AuraMath;
import dev.cloak.common.config.CloakConfig;
import dev.cloak.mc.CloakClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Pose;

/** Renders a player's {@linkplain AuraDraw aura} as particles around them: each particle of
 *  each layer is a sprite quad from the aura's sheet, drawn with a translucent entity render type. */
public final class AuraRenderer {

    private static final int FULL_BRIGHT = 0xF000F0;
    private AuraRenderer() {}

    /**
     * Starting at Long.MIN_VALUE makes the first call take the reset branch.
     */
    private static long frameId = Long.MIN_VALUE;
    /** Budget consumed so far THIS frame -- shared by every player's aura. */
    private static int usedThisFrame;
    // Debug counters (main-thread writes, other threads may read).
    public static volatile int lastFrameParticles;
    public static volatile long totalParticles;
    private static int drawnThisFrame;

    /** Emit the particles through the collector. {@code cameraDistanceSq} is the subject's
     *  squared distance to the camera (negative = unknown): beyond the configured aura distance
     *  nothing is drawn, and beyond half of it the particle count is halved. */
    public static void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                              AvatarRenderState state, AuraDraw draw, double cameraDistanceSq) {
        // Swimming, gliding and sleeping poses are skipped.
        if (state.pose == Pose.SWIMMING || state.pose == Pose.FALL_FLYING || state.pose == Pose.SLEEPING) return;

        CloakConfig cfg = CloakClient.get().core().config();
        double density = 1.0;
        if (cameraDistanceSq >= 0) {
            double max = cfg.auraDistance;
            if (cameraDistanceSq > max * max) return;
            if (cameraDistanceSq > (max / 2) * (max / 2)) density = 0.5;
        }

        // Global budget, reset once per frame.
        long frame = Minecraft.getInstance().getFrameTimeNs();
        // The first aura submitted in a new frame publishes the last frame's count and resets the
        // shared budget.
        if (frame != frameId) {
            frameId = frame;
            lastFrameParticles = drawnThisFrame;
            drawnThisFrame = 0;
            usedThisFrame = 0;
        }

        int wanted = 0;
        // Each layer rounds up. For example, count 3 at density 0.5 wants 2.
        for (ApiModels.AuraLayer l : draw.layers()) wanted += (int) Math.ceil(l.count * density);
        int budget = cfg.auraParticleBudget - usedThisFrame;
        if (budget <= 0 || wanted == 0) return;
        // Over budget, density shrinks in proportion. Wanted 400 with budget 100 scales density by
        // 0.25.
        if (wanted > budget) density *= (double) budget / wanted;
        // This charges at most what remains, so usedThisFrame never passes the configured budget.
        usedThisFrame += Math.min(wanted, budget);

        // One shared time origin (nanoTime % 1h keeps precision in the double).
        double t = (System.nanoTime() % 3_600_000_000_000L) / 1e9;
        pose.pushPose();
        pose.translate(0.0F, 1.501F, 0.0F);
        pose.scale(-1.0666667F, -1.0666667F, 1.0666667F);
        pose.rotateAround(Axis.YP.rotationDegrees(-(180.0F - state.bodyRot)), 0, 0, 0);

        double lod = density;
        collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(draw.texture()), (entry, vc) -> {
            int[] n = {0};
            AuraMath.particles(draw.layers(), t, lod,
                    (x, y, z, size, sprite, alpha, spin, glow) -> {
                // The remaining budget is a hard per-aura cap, in case the scaled layers still yield
                // more particles. Sprite indices beyond the sheet are dropped rather than read out of
                // bounds.
                if (n[0] >= budget || sprite >= draw.sprites().length) return;
                n[0]++;
                // Alpha is clamped to 0..1 and packed as the top byte over white. For example, 0.5
                // becomes 128, giving 0x80FFFFFF.
                int a = (int) Math.round(Math.max(0, Math.min(1, alpha)) * 255);
                // size is in pixels. For example, size 16 gives h 0.125.
                float h = (float) (size / 16.0 / 8.0);
                draw.sprites()[sprite].emitParticle(entry, vc, glow ? FULL_BRIGHT : light, OverlayTexture.NO_OVERLAY,
                        a << 24 | 0x00FFFFFF,
                        (float) x, (float) y, (float) z, (float) Math.cos(spin), (float) Math.sin(spin), h);
            });
            drawnThisFrame += n[0];
            totalParticles += n[0];
        });

        pose.popPose();
    }
}
