/*
 * Extends the player renderer in two places. At construction it adds a cosmetic layer. After each
 * render-state extraction it lets the cape hook swap the skin, runs cape physics when a swap
 * happened, and fills in the cosmetic draws and camera distance. The wavy flag set here is what
 * the cape layer reads later.
 */
package dev.cloak.mc.mixin;

import dev.cloak.mc.CapePhysics;
import dev.cloak.mc.CapeRenderHook;
import dev.cloak.mc.WavyCape;
import dev.cloak.mc.cosmetic.CosmeticDraws;
import dev.cloak.mc.cosmetic.CosmeticLayer;
import dev.cloak.mc.cosmetic.CosmeticState;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the cosmetic layer to the player renderers and fills the Cloak parts of the render state. */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin {

    @Inject(method = "<init>", at = @At("TAIL"))
    private void cloak$addCosmeticLayer(EntityRendererProvider.Context context, boolean slim, CallbackInfo ci) {
        ((LivingEntityRendererInvoker) this).cloak$addLayer(new CosmeticLayer((AvatarRenderer) (Object) this));
    }

    @Inject(method = "extractRenderState(Lnet/minecraft/client/player/AbstractClientPlayer;"
            + "Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("TAIL"))
    private void cloak$extractRenderState(AbstractClientPlayer player, AvatarRenderState state, float partialTick,
                                          CallbackInfo ci) {
        // The skin reference is captured before the hook runs. The check below compares
        // references, not equals, so any new PlayerSkin object the hook sets counts as a swap.
        PlayerSkin before = state.skin;
        CapeRenderHook.apply(player.getUUID(), state);
        // Only a cape the hook swapped in waves; vanilla capes keep vanilla's flat layer.
        WavyCape.State wavy = (WavyCape.State) state;
        wavy.cloak$setWavy(state.skin != before);
        if (wavy.cloak$wavy()) {
            Vec3 v = player.getDeltaMovement();
            double yaw = Math.toRadians(player.yBodyRot);
            // Blocks per tick to blocks per second, along the way the body faces.
            double forward = (-v.x * Math.sin(yaw) + v.z * Math.cos(yaw)) * 20;
            // For example, facing yaw 0 and moving 0.1 blocks per tick along +z gives a forward
            // speed of 2, and falling 0.05 per tick gives a vertical speed of -1. The angles are
            // written into the state's own array, keyed by the entity id.
            CapePhysics.update(player.getId(), forward, v.y * 20, wavy.cloak$angles());
        }
        CosmeticState cosmetics = (CosmeticState) state;
        // This runs on every extraction regardless of the wavy flag, so each cosmetic slot is set
        // or cleared fresh every time.
        CosmeticDraws.apply(player.getUUID(), cosmetics);
        cosmetics.cloak$setCameraDistanceSq(state.distanceToCameraSq);
    }
}
