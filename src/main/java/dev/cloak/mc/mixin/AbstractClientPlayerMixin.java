/*
 * Hooks the player's skin lookup after vanilla has computed it, and lets SkinOverride replace the
 * result for that player's UUID.
 */
package dev.cloak.mc.mixin;

import dev.cloak.mc.SkinOverride;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Swaps in the custom skin the service names for a player. */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void cloak$overrideSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        // Vanilla's skin is passed in, so the override sees what it would replace.
        PlayerSkin skin = SkinOverride.apply(((AbstractClientPlayer) (Object) this).getUUID(), cir.getReturnValue());
        // A null from the override keeps vanilla's skin unchanged.
        if (skin != null) cir.setReturnValue(skin);
    }
}
