package dev.cloak.mc;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * The wavy cape's skeleton: the cape hangs from the body like vanilla's and is split into
 * {@link CapePhysics#SEGMENTS} strips of 10x2x1 pixels, each hung below the one before and turned
 * by the state's physics angles. {@link WavyCapeRenderer} reads the part transforms.
 */
public final class WavyCapeModel {
    private static final int SEGMENTS = CapePhysics.SEGMENTS;

    private final ModelPart root;
    public final ModelPart body;
    private final ModelPart cape;
    private final ModelPart[] segments = new ModelPart[SEGMENTS];

    /**
     * Walks the same name chain that createLayer builds, so the names in both must stay in step.
     */
    public WavyCapeModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.cape = body.getChild("cape");
        ModelPart part = cape;
        for (int i = 0; i < SEGMENTS; i++) {
            // Each segment hangs from the one before, so segment i is reached only through
            // segments 0 to i-1.
            part = part.getChild("segment" + i);
            segments[i] = part;
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition body = mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
        // Placed like vanilla's cape: two pixels behind the body, turned to face backwards.
        PartDefinition part = body.addOrReplaceChild("cape", CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0F, 0.0F, 2.0F, 0.0F, (float) Math.PI, 0.0F));
        // Each strip is a child of the last and sits 2 pixels (one strip's height) below it, so a
        // strip's turn also moves every strip under it.
        for (int i = 0; i < SEGMENTS; i++) {
            part = part.addOrReplaceChild("segment" + i,
                    CubeListBuilder.create().texOffs(0, 0).addBox(-5.0F, 0.0F, -1.0F, 10.0F, 2.0F, 1.0F),
                    i == 0 ? PartPose.ZERO : PartPose.offset(0.0F, 2.0F, 0.0F));
        }
        // The texture is laid out as 64 by 32 pixels.
        return LayerDefinition.create(mesh, 64, 32);
    }

    public ModelPart root() { return root; }

    public ModelPart capePart() { return cape; }

    /**
     * Valid for 0 to SEGMENTS - 1 only.
     */
    public ModelPart segment(int i) { return segments[i]; }

    /** Turns each segment by its physics angle; positive angles swing the cape away from the back. */
    public void setupAnim(AvatarRenderState state) {
        // The state must carry the WavyCape.State mixin, and its angles array holds at least
        // SEGMENTS values.
        float[] angles = ((WavyCape.State) state).cloak$angles();
        // The cape part is turned half a circle, so a backward swing is a negative pitch here.
        for (int i = 0; i < SEGMENTS; i++) segments[i].xRot = -angles[i];
    }
}
