package dev.cloak.mc.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.cloak.common.api.HatModelData;

/**
 * A hat's quads flattened for the render hot path: {@code [x,y,z,u,v]} per corner followed by
 * one {@code [nx,ny,nz]} normal (23 floats/quad), ready to emit into a translucent entity buffer.
 * Normals are baked from the quad winding.
 */
public final class HatMesh {
    /**
     * 4 corners × 5 floats, plus 3 normal floats, makes 23.
     */
    private static final int STRIDE = 23;
    private final float[] data;

    private HatMesh(float[] data) { this.data = data; }

    public int quadCount() { return data.length / STRIDE; }

    public static HatMesh build(HatModelData model) {
        // Each quad must hold at least 20 floats: four [x,y,z,u,v] corners.
        float[] out = new float[model.quads.length * STRIDE];
        int o = 0;
        for (float[] q : model.quads) {
            for (int c = 0; c < 4; c++) {
                // model space -> game space (flip x and y)
                out[o++] = -q[c * 5];
                out[o++] = -q[c * 5 + 1];
                out[o++] = q[c * 5 + 2];
                out[o++] = q[c * 5 + 3] / model.tw;
                out[o++] = q[c * 5 + 4] / model.th;
            }
            // normal from the winding (v3-v0) x (v1-v0), then flipped like the positions
            float e1x = q[5] - q[0], e1y = q[6] - q[1], e1z = q[7] - q[2];
            float e2x = q[15] - q[0], e2y = q[16] - q[1], e2z = q[17] - q[2];
            float nx = e2y * e1z - e2z * e1y, ny = e2z * e1x - e2x * e1z, nz = e2x * e1y - e2y * e1x;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A degenerate quad keeps its near-zero normal instead of dividing by zero.
            if (len < 1e-6f) len = 1f;
            // Negating x and y matches the flipped positions. A two-axis flip is a rotation, so
            // the winding keeps its facing.
            out[o++] = -nx / len;
            out[o++] = -ny / len;
            out[o++] = nz / len;
        }
        return new HatMesh(out);
    }

    /** Emit all quads into {@code vc} under {@code pose}. */
    public void emit(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay) {
        for (int o = 0; o < data.length; o += STRIDE) {
            float nx = data[o + 20], ny = data[o + 21], nz = data[o + 22];
            for (int v = 0; v < 4; v++) {
                int p = o + v * 5;
                vc.addVertex(pose, data[p], data[p + 1], data[p + 2])
                        .setColor(0xFFFFFFFF)
                        .setUv(data[p + 3], data[p + 4])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(pose, nx, ny, nz);
            }
        }
    }
}
