/*
 * Intercepts the cape layer before it draws. When the avatar's cape should be shown, it offers the
 * cape to WavyCapeRenderer with a solid entity render type for the cape texture. If that renderer
 * reports that it drew, the flat cape is cancelled.
 */
package dev.cloak.mc.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.cloak.mc.WavyCapeRenderer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws a wavy cape in place of the flat one for the avatars flagged wavy. */
@Mixin(CapeLayer.class)
public abstract class CapeLayerMixin {

    @Inject(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;"
            + "ILnet/minecraft/client/renderer/entity/state/AvatarRenderState;FF)V", at = @At("HEAD"), cancellable = true)
    private void cloak$submitWavy(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state,
                                  float yRot, float xRot, CallbackInfo ci) {
        // Like the flat cape, none is drawn on an invisible avatar or over an elytra.
        if (!state.showCape || state.isInvisible || state.skin.cape() == null
                || state.chestEquipment != null && state.chestEquipment.has(DataComponents.GLIDER)) return;
        // Any early return above, or a false return here, leaves the callback uncancelled, so the
        // vanilla layer then runs as usual.
        if (WavyCapeRenderer.submit(collector, pose, RenderTypes.entitySolid(state.skin.cape().texturePath()),
                state, light, OverlayTexture.NO_OVERLAY, 0)) {
            // Cancelling at the head skips the whole vanilla method, so the flat cape is never
            // drawn on top of the wavy one.
            ci.cancel();
        }
    }
}
