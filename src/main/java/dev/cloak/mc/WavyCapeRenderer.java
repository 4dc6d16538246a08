/*
 * Builds and submits a custom cape mesh for avatars whose render state is flagged wavy. It poses
 * the shared model from the state, then walks the root, body, cape and each segment part to
 * capture one pose matrix and one normal matrix per segment. From these it derives shared edge
 * rows, so neighbouring segments meet without gaps. The collector's callback later emits, for each
 * segment, outer, inner and two side quads from those rows, plus top and bottom caps. It returns
 * false and submits nothing when the state is not wavy.
 */
package dev.cloak.mc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders a wavy-cape mesh whose segment edges are blended between adjacent model-segment
 * transforms. The mesh is submitted with the given cape RenderType.
 */
public final class WavyCapeRenderer {
    /**
     * SEGMENTS must be at least 1, since frames[0] and frames[SEGMENTS - 1] are always read; rows
     * holds SEGMENTS + 1 edges.
     */
    private static final int SEGMENTS = CapePhysics.SEGMENTS;
    /**
     * Dimensions are in model pixels (a 10 by 1 cross-section, 2 tall per segment); at() divides
     * them by 16 to get blocks.
     */
    private static final float SEG_H = 2.0F;
    private static final float MIN_X = -5.0F;
    private static final float MAX_X = 5.0F;
    private static final float MIN_Z = -1.0F;
    private static final float MAX_Z = 0.0F;
    /**
     * Only TH is used, to derive v; the u values are fixed fractions of a 64-wide sheet, e.g.
     * 0.171875 = 11/64 and 0.015625 = 1/64.
     */
    private static final float TW = 64.0F;
    private static final float TH = 32.0F;

    private WavyCapeRenderer() {}

    public static boolean submit(SubmitNodeCollector collector, PoseStack pose, RenderType renderType,
                                 AvatarRenderState state, int light, int overlay, int outlineColor) {
        if (!(state instanceof WavyCape.State s) || !s.cloak$wavy()) return false;
        WavyCapeModel model = WavyCape.model();
        model.setupAnim(state);

        // A fresh stack keeps the frames in model space, independent of the caller's pose. Because
        // it is never popped, each segment's transform chains onto the previous one's.
        PoseStack ps = new PoseStack();
        model.root().translateAndRotate(ps);
        model.body.translateAndRotate(ps);
        model.capePart().translateAndRotate(ps);
        Matrix4f[] frames = new Matrix4f[SEGMENTS];
        Matrix3f[] normals = new Matrix3f[SEGMENTS];
        for (int i = 0; i < SEGMENTS; i++) {
            ModelPart seg = model.segment(i);
            seg.translateAndRotate(ps);
            // Copies are needed because the next translateAndRotate mutates ps.last() in place.
            frames[i] = new Matrix4f(ps.last().pose());
            normals[i] = new Matrix3f(ps.last().normal());
        }

        // Segment edges = averages of adjacent local frames. Corners follow front-left, front-right,
        // back-left, back-right order; the ends use the outer frame.
        Vector3f[][] rows = new Vector3f[SEGMENTS + 1][4];
        float[][] corners = {
                {MIN_X, MIN_Z}, {MAX_X, MIN_Z}, {MIN_X, MAX_Z}, {MAX_X, MAX_Z}
        };
        // Interior row r averages the bottom edge (y = SEG_H) of segment r-1 with the top edge (y
        // = 0) of segment r, so two bent neighbours share a single edge.
        for (int r = 0; r <= SEGMENTS; r++) {
            for (int c = 0; c < 4; c++) {
                float x = corners[c][0], z = corners[c][1];
                Vector3f p;
                if (r == 0) p = at(frames[0], x, 0, z);
                else if (r == SEGMENTS) p = at(frames[SEGMENTS - 1], x, SEG_H, z);
                else p = at(frames[r - 1], x, SEG_H, z).add(at(frames[r], x, 0, z)).mul(0.5F);
                rows[r][c] = p;
            }
        }
        collector.submitCustomGeometry(pose, renderType,
                (m, vc) -> emit(m, vc, rows, normals, light, overlay, -1));
        return true;
    }

    /**
     * Returns a new vector on each call, so the add/mul averaging never aliases another corner.
     */
    private static Vector3f at(Matrix4f frame, float x, float y, float z) {
        return frame.transformPosition(x / 16F, y / 16F, z / 16F, new Vector3f());
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer vc, Vector3f[][] rows,
                             Matrix3f[] normals, int light, int overlay, int color) {
        Vector3f n = new Vector3f();
        for (int i = 0; i < SEGMENTS; i++) {
            Vector3f[] top = rows[i], bot = rows[i + 1];
            // Segment i covers sheet rows 1+2i to 3+2i of 32. For example, i = 0 gives v0 = 1/32 =
            // 0.03125 and v1 = 3/32 = 0.09375.
            float v0 = (1.0F + i * SEG_H) / TH, v1 = (1.0F + (i + 1) * SEG_H) / TH;
            Matrix3f nm = normals[i];
            // Outer face (UV x=1..11).
            nm.transform(0, 0, -1, n);
            quad(pose, vc, light, overlay, color, n, top[1], 0.171875F, v0, top[0], 0.015625F, v0,
                    bot[0], 0.015625F, v1, bot[1], 0.171875F, v1);
            // Inner face (UV x=12..22 at same rows).
            nm.transform(0, 0, 1, n);
            quad(pose, vc, light, overlay, color, n, top[2], 0.34375F, v0, top[3], 0.1875F, v0,
                    bot[3], 0.1875F, v1, bot[2], 0.34375F, v1);
            // Left and right edges.
            nm.transform(-1, 0, 0, n);
            quad(pose, vc, light, overlay, color, n, top[0], 0.015625F, v0, top[2], 0.0F, v0,
                    bot[2], 0.0F, v1, bot[0], 0.015625F, v1);
            nm.transform(1, 0, 0, n);
            quad(pose, vc, light, overlay, color, n, top[3], 0.1875F, v0, top[1], 0.171875F, v0,
                    bot[1], 0.171875F, v1, bot[3], 0.1875F, v1);
        }
        // Top and bottom caps.
        normals[0].transform(0, -1, 0, n);
        Vector3f[] t = rows[0];
        quad(pose, vc, light, overlay, color, n, t[3], 0.171875F, 0, t[2], 0.015625F, 0,
                t[0], 0.015625F, 0.03125F, t[1], 0.171875F, 0.03125F);
        normals[SEGMENTS - 1].transform(0, 1, 0, n);
        Vector3f[] b = rows[SEGMENTS];
        quad(pose, vc, light, overlay, color, n, b[1], 0.328125F, 0.03125F, b[0], 0.171875F,
                0.03125F, b[2], 0.171875F, 0, b[3], 0.328125F, 0);
    }

    /**
     * Vertices are written in argument order, so each caller's corner order sets the quad's
     * winding.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay,
                             int color, Vector3f n, Vector3f a, float ua, float va, Vector3f b,
                             float ub, float vb, Vector3f c, float uc, float vC, Vector3f d,
                             float ud, float vd) {
        vertex(pose, vc, light, overlay, color, n, a, ua, va);
        vertex(pose, vc, light, overlay, color, n, b, ub, vb);
        vertex(pose, vc, light, overlay, color, n, c, uc, vC);
        vertex(pose, vc, light, overlay, color, n, d, ud, vd);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay,
                               int color, Vector3f n, Vector3f p, float u, float v) {
        vc.addVertex(pose, p.x, p.y, p.z).setColor(color).setUv(u, v).setOverlay(overlay)
                .setLight(light).setNormal(pose, n.x, n.y, n.z);
    }
}
