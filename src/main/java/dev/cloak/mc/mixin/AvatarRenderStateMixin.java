/*
 * Adds mutable per-avatar fields to the render state and exposes them through the CosmeticState
 * and WavyCape.State interfaces, so render code can attach wings, hat, necklace and aura draws, a
 * squared camera distance and cape angles to each avatar. Each field keeps the last value set
 * until it is set again.
 */
package dev.cloak.mc.mixin;

import dev.cloak.mc.CapePhysics;
import dev.cloak.mc.WavyCape;
import dev.cloak.mc.cosmetic.AuraDraw;
import dev.cloak.mc.cosmetic.CosmeticState;
import dev.cloak.mc.cosmetic.HatDraw;
import dev.cloak.mc.cosmetic.WingsDraw;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Per-avatar storage for cosmetic draws and wavy-cape state, read through
 * {@link CosmeticState} and {@link WavyCape.State}.
 */
@Mixin(AvatarRenderState.class)
public abstract class AvatarRenderStateMixin implements WavyCape.State, CosmeticState {

    @Unique private WingsDraw cloak$wingsDraw;
    @Override public WingsDraw cloak$wings() { return cloak$wingsDraw; }
    @Override public void cloak$setWings(WingsDraw wings) { this.cloak$wingsDraw = wings; }

    @Unique private HatDraw cloak$hatDraw;
    @Override public HatDraw cloak$hat() { return cloak$hatDraw; }
    @Override public void cloak$setHat(HatDraw hat) { this.cloak$hatDraw = hat; }

    /**
     * Starts at -1 until a distance is set; a real squared distance is never negative.
     */
    @Unique private double cloak$camDistSq = -1;
    @Override public double cloak$cameraDistanceSq() { return cloak$camDistSq; }
    @Override public void cloak$setCameraDistanceSq(double distanceSq) { this.cloak$camDistSq = distanceSq; }

    /**
     * A necklace is stored with the same HatDraw type as the hat.
     */
    @Unique private HatDraw cloak$necklaceDraw;
    @Override public HatDraw cloak$necklace() { return cloak$necklaceDraw; }
    @Override public void cloak$setNecklace(HatDraw necklace) { this.cloak$necklaceDraw = necklace; }

    @Unique private AuraDraw cloak$auraDraw;
    @Override public AuraDraw cloak$aura() { return cloak$auraDraw; }
    @Override public void cloak$setAura(AuraDraw aura) { this.cloak$auraDraw = aura; }

    /**
     * Sized once to CapePhysics.SEGMENTS and returned by reference with no setter, so callers fill
     * it in place.
     */
    @Unique private final float[] cloak$angles = new float[CapePhysics.SEGMENTS];
    @Override public float[] cloak$angles() { return cloak$angles; }

    @Unique private boolean cloak$wavy;
    @Override public boolean cloak$wavy() { return cloak$wavy; }
    @Override public void cloak$setWavy(boolean wavy) { this.cloak$wavy = wavy; }
}
