/* Stand-in for Minecraft's CapeLayer: the flat 10x16x1 cape behind the body, in the skin's cape texture; skipped
 * while an elytra is worn. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;

/**
 * Bakes the cape once and never swings it, while the game poses the cape from the player's
 * movement before drawing it.
 */
public class CapeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private final Model<AvatarRenderState> model;

    public CapeLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO)
                .addOrReplaceChild("cape", CubeListBuilder.create().texOffs(0, 0).addBox(-5, 0, -1, 10, 16, 1),
                        PartPose.offsetAndRotation(0, 0, 2, 0, (float) Math.PI, 0));
        model = new Model<>(LayerDefinition.create(mesh, 64, 64).bakeRoot(), RenderTypes::entitySolid) {};
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
        if (state.isInvisible || !state.showCape || state.skin.cape() == null || state.chestEquipment.has(DataComponents.GLIDER)) return;
        collector.submitModel(model, state, pose, RenderTypes.entitySolid(state.skin.cape().texturePath()), light,
                OverlayTexture.NO_OVERLAY, 0);
    }
}
