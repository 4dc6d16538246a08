package dev.cloak.mc.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.cloak.common.api.ApiModels;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;

import org.joml.Quaternionf;

/** Draws wings, hats, necklaces and auras on avatars. */
public final class CosmeticLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /** Number of layers constructed so far. */
    public static volatile int installed;
    /** Base hat scale factor. */
    private static final float SKIN_LAYER = 1.13f;

    /**
     * Every construction adds one to installed.
     */
    public CosmeticLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) { super(parent); installed++; }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state,
                       float yRot, float xRot) {
        // Nothing is drawn for invisible or spectating avatars, or for states that do not
        // implement CosmeticState.
        if (!(state instanceof CosmeticState cs) || state.isInvisible || state.isSpectator) return;
        WingsDraw wings = cs.cloak$wings();
        HatDraw hat = cs.cloak$hat();
        // Wings are hidden while an elytra is worn.
        if (wings != null && !wearsElytra(state)) submitWings(pose, collector, light, state, wings);
        if (hat != null) submitHat(pose, collector, light, state, hat);
        HatDraw necklace = cs.cloak$necklace();
        if (necklace != null) submitNecklace(pose, collector, light, state, necklace);
        AuraDraw aura = cs.cloak$aura();
        if (aura != null) AuraRenderer.submit(pose, collector, light, state, aura, cs.cloak$cameraDistanceSq());
    }

    private void submitNecklace(PoseStack pose, SubmitNodeCollector collector, int light,
                                 AvatarRenderState state, HatDraw draw) {
        // A necklace sits on the body; a chestplate shifts it out and grows it slightly.
        ApiModels.Render r = draw.render();
        HatMesh mesh = draw.mesh();
        boolean chestplate = state.chestEquipment != null && !state.chestEquipment.isEmpty();
        // Clamped to 0.5..2 before the chestplate bump, so the largest result is 2.2.
        float scale = (float) Math.max(0.5, Math.min(2.0, r.scale)) * (chestplate ? 1.1f : 1.0f);
        pose.pushPose();
        getParentModel().body.translateAndRotate(pose);
        pose.scale(0.0625f, 0.0625f, 0.0625f);
        // offsetY is clamped to ±4 pixels. y points down here, so a positive offsetY raises the
        // necklace.
        pose.translate(0.0f, -(float) Math.max(-4.0, Math.min(4.0, r.offsetY)), chestplate ? -0.9f : 0.0f);
        pose.scale(scale, scale, scale);
        collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(draw.texture()),
                (entry, vc) -> mesh.emit(entry, vc, light, OverlayTexture.NO_OVERLAY));
        pose.popPose();
    }

    /** True when the avatar wears an elytra (the chest item's {@code glider} component). */
    private static boolean wearsElytra(AvatarRenderState state) {
        return state.chestEquipment != null && !state.chestEquipment.isEmpty()
                && state.chestEquipment.has(DataComponents.GLIDER);
    }

    private void submitWings(PoseStack pose, SubmitNodeCollector collector, int light,
                              AvatarRenderState state, WingsDraw draw) {
        // Cached per entity id; cleared wholesale when it grows too large.
        if (ANIM.size() > 512) ANIM.clear();
        ApiModels.Render r = draw.render();
        SpriteMesh mesh = draw.mesh();
        // A chestplate makes the wings float off the back: push them further out and back.
        boolean chestplate = state.chestEquipment != null && !state.chestEquipment.isEmpty();
        // Per-entity animation time (in ticks) advances at a moving-speed-scaled rate, eased
        // toward the current walk speed.
        var a = ANIM.computeIfAbsent(state.id, k -> new WingAnim());
        long now = System.nanoTime();
        // Elapsed time in ticks of 50 ms, so 100 ms gives dt 2. An entity's first frame advances
        // nothing.
        float dt = a.lastNanos == 0 ? 0 : (now - a.lastNanos) / 50e6f;
        // Negative gaps, or gaps over 5 ticks (250 ms), advance nothing rather than jumping.
        if (dt < 0 || dt > 5) dt = 0;
        a.lastNanos = now;
        float target = Math.min(1.0f, state.walkAnimationSpeed * 2.0f);
        // Moves 12% of the remaining gap per tick. The cap of 1 stops a long dt from overshooting
        // the target.
        a.moving += (target - a.moving) * Math.min(1.0f, dt * 0.12f);
        // Wrapping at 2π keeps the phase small; sin is unchanged.
        a.phase = (a.phase + dt * (0.09f + 0.07f * a.moving)) % 6.2831855f;
        // Flap around a resting spread; movement widens the flap.
        float flap = (float) (r.flap * (12.0f + 10.0f * a.moving) * Math.sin(a.phase));
        // Rests at 22°. With flap 1 at full speed, the spread swings from 0 to 44°.
        float open = 22.0f + flap;
        a.open = open;
        // Scale the mesh to the configured span and height.
        float sx = (float) (r.span / mesh.width);
        float sy = (float) (r.height / mesh.height);
        float sz = (float) r.depth;
        pose.pushPose();
        getParentModel().body.translateAndRotate(pose); // -> body frame
        pose.scale(0.0625f, 0.0625f, 0.0625f);          // -> blocks, y-down
        // side -1 and +1 draw the two wings mirrored about the body's centre line.
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            pose.translate(side * 1.0f, 2.0f + (float) r.offsetY, 2.4f + (chestplate ? 1.0f : 0)); // backward (+z) = behind the body
            rotate(pose, Axis.YP.rotationDegrees(-side * open)); // spread
            rotate(pose, Axis.ZP.rotationDegrees(-side * 10.0f)); // modest dihedral
            pose.translate(0.0f, (float) (-r.height * 0.35), 0.0f); // hang the quad below the pivot
            // A negative x scale mirrors the mesh for the side -1 wing. The final local is what
            // the lambda captures.
            final float scaleX = side * sx;
            collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(draw.texture()),
                    (entry, vc) -> mesh.emit(entry, vc, light, OverlayTexture.NO_OVERLAY, scaleX, sy, sz));
            pose.popPose();
        }
        pose.popPose();
    }

    /** Per-entity smoothed wing state (lazily created). */
    private static final class WingAnim { long lastNanos; float phase, moving, open; }

    /** Last computed wing spread in degrees for an entity (NaN if never drawn). */
    public static float debugOpenAngle(int id) { var a = ANIM.get(id); return a == null ? Float.NaN : a.open; }

    /**
     * Keyed on entity id and never removed per entity; only the size check in submitWings clears
     * it.
     */
    private static final Map<Integer, WingAnim> ANIM = new HashMap<>();

    private void submitHat(PoseStack pose, SubmitNodeCollector collector, int light,
                              AvatarRenderState state, HatDraw draw) {
        ApiModels.Render r = draw.render();
        HatMesh mesh = draw.mesh();
        // A helmet's bulge would hover just outside the hat shell -- grow the hat to match.
        boolean helmet = state.headEquipment != null && !state.headEquipment.isEmpty();
        // r.scale is not clamped here. At scale 1 with a helmet, 1.13 × 1.15 gives about 1.30.
        float scale = (float) r.scale * SKIN_LAYER * (helmet ? 1.15f : 1.0f);
        pose.pushPose();
        getParentModel().head.translateAndRotate(pose); // -> head-model frame
        pose.scale(0.0625f, 0.0625f, 0.0625f);          // -> blocks, y-down, centered on the head pivot
        pose.translate(0.0f, -4.0f - (float) r.offsetY, 0.0f); // rest at top of skull; offsetY raises (-) / lowers (+)
        if (r.spin) rotate(pose, Axis.YP.rotationDegrees(state.ageInTicks * 2.0f)); // idle turntable
        pose.scale(scale, scale, scale);
        pose.translate(0.0f, 4.0f, 0.0f);               // scale about the head's vertical centre
        collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(draw.texture()),
                (entry, vc) -> mesh.emit(entry, vc, light, OverlayTexture.NO_OVERLAY));
        pose.popPose();
    }

    /** Rotates the pose about its current origin. */
    private static void rotate(PoseStack pose, Quaternionf q) { pose.rotateAround(q, 0, 0, 0); }
}
