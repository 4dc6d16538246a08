/* Stand-in for Minecraft's ModelPart: a posed node of boxes; transforms and box vertices are computed for real. */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;

/**
 * Computes real vertex positions and normals, but every vertex gets UV 0,0 and white colour, and
 * there is no visible flag or per-part scale; the game's ModelPart takes UVs from its cubes and
 * skips hidden parts.
 */
public class ModelPart {
    // Corner indices per face (bit 0: x max, bit 1: y max, bit 2: z max), in -X, +X, -Y, +Y, -Z, +Z order.
    private static final int[][] FACES = {{0, 2, 6, 4}, {1, 5, 7, 3}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 1, 3, 2}, {4, 6, 7, 5}};
    public float x, y, z, xRot, yRot, zRot;
    private final List<float[]> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    /** Each cube is {x, y, z, width, height, depth} in pixels. */
    public ModelPart(List<float[]> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new NoSuchElementException("Can't find part " + name);
        return p;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
        resetPose();
    }

    public void resetPose() {
        x = initialPose.x();
        y = initialPose.y();
        z = initialPose.z();
        xRot = initialPose.xRot();
        yRot = initialPose.yRot();
        zRot = initialPose.zRot();
    }

    public List<ModelPart> getAllParts() {
        List<ModelPart> all = new ArrayList<>(List.of(this));
        children.values().forEach(c -> all.addAll(c.getAllParts()));
        return all;
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
    }

    public void render(PoseStack pose, VertexConsumer vc, int light, int overlay) {
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose p = pose.last();
        for (float[] c : cubes) {
            for (int f = 0; f < 6; f++) {
                float[] n = new float[3];
                n[f / 2] = f % 2 == 0 ? -1 : 1;
                for (int i : FACES[f]) {
                    vc.addVertex(p, corner(c, 0, i & 1), corner(c, 1, i & 2), corner(c, 2, i & 4))
                            .setColor(-1).setUv(0, 0).setOverlay(overlay).setLight(light).setNormal(p, n[0], n[1], n[2]);
                }
            }
        }
        for (ModelPart child : children.values()) child.render(pose, vc, light, overlay);
        pose.popPose();
    }

    private static float corner(float[] cube, int axis, int max) {
        return (cube[axis] + (max != 0 ? cube[axis + 3] : 0)) / 16.0F;
    }
}
