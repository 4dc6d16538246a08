/* Stand-in for Minecraft's SubmitNodeCollector: where renderers and layers hand over what to draw. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Offers two submit kinds; the game's collector has many more.
 */
public interface SubmitNodeCollector {
    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light, int overlay,
                         int outlineColor);

    void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
