/* Stand-in for Minecraft's PlayerModel: head, body, arms and legs (no cape). */
package net.minecraft.client.model.player;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Builds only the six base boxes; the game's player model also has the outer skin layers (hat,
 * jacket, sleeves, trousers) and poses limbs in setupAnim.
 */
public class PlayerModel extends EntityModel<AvatarRenderState> {
    public final ModelPart head;
    public final ModelPart body;

    public PlayerModel(ModelPart root) {
        super(root);
        head = root.getChild("head");
        body = root.getChild("body");
    }

    public static LayerDefinition createLayer(boolean slim) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        float arm = slim ? 3 : 4;
        root.addOrReplaceChild("head", box(-4, -8, -4, 8, 8, 8), PartPose.ZERO);
        root.addOrReplaceChild("body", box(-4, 0, -2, 8, 12, 4), PartPose.ZERO);
        root.addOrReplaceChild("right_arm", box(1 - arm, -2, -2, arm, 12, 4), PartPose.offset(-5, 2, 0));
        root.addOrReplaceChild("left_arm", box(-1, -2, -2, arm, 12, 4), PartPose.offset(5, 2, 0));
        root.addOrReplaceChild("right_leg", box(-2, 0, -2, 4, 12, 4), PartPose.offset(-1.9F, 12, 0));
        root.addOrReplaceChild("left_leg", box(-2, 0, -2, 4, 12, 4), PartPose.offset(1.9F, 12, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }

    private static CubeListBuilder box(float x, float y, float z, float w, float h, float d) {
        return CubeListBuilder.create().addBox(x, y, z, w, h, d);
    }
}
