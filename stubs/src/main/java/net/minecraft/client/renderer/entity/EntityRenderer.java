/* Stand-in for Minecraft's EntityRenderer: extracts a render state from an entity, then submits it. Age is wall-clock
 * based (20 ticks a second); the camera is the local player. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    public S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        // The game adds partialTick to tickCount; here partialTick is ignored.
        state.ageInTicks = entity.ageNanos() / 50_000_000F;
        Entity camera = Minecraft.getInstance().player;
        state.distanceToCameraSq = camera == null ? 0 : entity.distanceToSqr(camera);
    }

    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
