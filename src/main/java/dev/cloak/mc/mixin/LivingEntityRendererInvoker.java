package dev.cloak.mc.mixin;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the renderer's {@code addLayer} so extra layers can be attached. */
@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererInvoker {
    /**
     * This is bound by name to the renderer's addLayer. It returns whatever that method returns.
     */
    @Invoker("addLayer")
    boolean cloak$addLayer(RenderLayer<?, ?> layer);
}
