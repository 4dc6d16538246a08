package dev.cloak.mc.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.BitSet;

/**
 * An extruded sprite mesh: a front and a back face covering the whole sprite,
 * plus side quads along the edges of the opacity mask, one unit deep
 * (z from -0.5 to 0.5).
 */
public final class SpriteMesh {

    /** Floats per quad: 4 vertices × (x, y, z, u, v), then the normal. */
    private static final int STRIDE = 23;

    /** Per quad: four vertices of x, y, z (texels), u, v (0..1), stride 5, then nx, ny, nz. */
    private final float[] data;
    private final int quads;
    public final int width;
    public final int height;

    private SpriteMesh(float[] data, int quads, int width, int height) {
        this.data = data;
        this.quads = quads;
        this.width = width;
        this.height = height;
    }

    public int quadCount() {
        return quads;
    }

    /** Build a mesh from a W×H opacity mask (row-major, x fastest). */
    public static SpriteMesh build(BitSet mask, int w, int h) {
        Builder b = new Builder(w, h);
        // Front (+Z) and back (-Z) faces span the whole sprite; v increases with y
        // like the texture.
        b.quad(0, 0, 0.5f, w, 0, 0.5f, w, h, 0.5f, 0, h, 0.5f, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 1);
        b.quad(0, h, -0.5f, w, h, -0.5f, w, 0, -0.5f, 0, 0, -0.5f, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, -1);
        // Left and right sides: one quad per vertical run of solid pixels whose
        // neighbour in that direction is empty. Side quads repeat the centre
        // texel column of the run.
        for (int x = 0; x < w; x++) {
            float u = (x + 0.5f) / w;
            for (int y = 0; y < h;) {
                // A left side quad starts only at a solid pixel whose left neighbour is empty or
                // outside the sprite, because solid() is false out of bounds.
                if (!solid(mask, w, h, x, y) || solid(mask, w, h, x - 1, y)) {
                    y++;
                    continue;
                }
                int y0 = y;
                while (y < h && solid(mask, w, h, x, y) && !solid(mask, w, h, x - 1, y)) y++;
                // Winding and the -X normal face outward. With x = 3 and w = 16, u = 3.5/16, the
                // centre of texel column 3.
                b.quad(x, y0, -0.5f, x, y0, 0.5f, x, y, 0.5f, x, y, -0.5f,
                        u, (float) y0 / h, u, (float) y0 / h, u, (float) y / h, u, (float) y / h,
                        -1, 0, 0);
            }
            for (int y = 0; y < h;) {
                if (!solid(mask, w, h, x, y) || solid(mask, w, h, x + 1, y)) {
                    y++;
                    continue;
                }
                int y0 = y;
                while (y < h && solid(mask, w, h, x, y) && !solid(mask, w, h, x + 1, y)) y++;
                // The right face lies on the pixel's far edge (x + 1), and its winding is reversed
                // to keep the +X normal facing outward.
                b.quad(x + 1, y0, 0.5f, x + 1, y0, -0.5f, x + 1, y, -0.5f, x + 1, y, 0.5f,
                        u, (float) y0 / h, u, (float) y0 / h, u, (float) y / h, u, (float) y / h,
                        1, 0, 0);
            }
        }
        // Top and bottom sides: one quad per horizontal run, repeating the centre
        // texel row.
        for (int y = 0; y < h; y++) {
            float v = (y + 0.5f) / h;
            for (int x = 0; x < w;) {
                if (!solid(mask, w, h, x, y) || solid(mask, w, h, x, y - 1)) {
                    x++;
                    continue;
                }
                int x0 = x;
                while (x < w && solid(mask, w, h, x, y) && !solid(mask, w, h, x, y - 1)) x++;
                // The top edge lies at y, and y - 1 is image-up. The normal is -Y because image y
                // grows downward.
                b.quad(x0, y, -0.5f, x, y, -0.5f, x, y, 0.5f, x0, y, 0.5f,
                        (float) x0 / w, v, (float) x / w, v, (float) x / w, v, (float) x0 / w, v,
                        0, -1, 0);
            }
            for (int x = 0; x < w;) {
                if (!solid(mask, w, h, x, y) || solid(mask, w, h, x, y + 1)) {
                    x++;
                    continue;
                }
                int x0 = x;
                while (x < w && solid(mask, w, h, x, y) && !solid(mask, w, h, x, y + 1)) x++;
                // The bottom edge lies at y + 1, and v stays at the row centre. For example, y = 2
                // and h = 8 give v = 2.5/8.
                b.quad(x0, y + 1, 0.5f, x, y + 1, 0.5f, x, y + 1, -0.5f, x0, y + 1, -0.5f,
                        (float) x0 / w, v, (float) x / w, v, (float) x / w, v, (float) x0 / w, v,
                        0, 1, 0);
            }
        }
        return b.done();
    }

    private static boolean solid(BitSet mask, int w, int h, int x, int y) {
        // Coordinates outside the mask count as empty, so edges at the sprite border always get
        // side quads.
        return x >= 0 && y >= 0 && x < w && y < h && mask.get(y * w + x);
    }

    /**
     * Emit straight into a particle's buffer: the mesh is centred, flipped so
     * image-up is world-up, scaled by {@code k}, yawed by the given
     * {@code cos}/{@code sin} and placed at ({@code cx}, {@code cy}, {@code cz}).
     */
    public void emitParticle(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay,
            int argb, float cx, float cy, float cz, float cos, float sin, float k) {
        float hw = width / 2f;
        float hh = height / 2f;
        for (int q = 0; q < quads; q++) {
            // Each quad holds 23 floats: vertex v starts at o + 5v, and the normal sits at o +
            // 20..22.
            int o = q * STRIDE;
            // Centring and negating x and y mirrors the mesh, so the x and y parts of the normal
            // are negated to match, while z keeps its sign.
            float nx0 = -data[o + 20];
            float ny = -data[o + 21];
            float nz0 = data[o + 22];
            // This is the same yaw as the positions below. For example, with cos = 0 and sin = 1,
            // a +Z normal (0, 0, 1) becomes (1, 0, 0).
            float nx = nx0 * cos + nz0 * sin;
            float nz = -nx0 * sin + nz0 * cos;
            for (int v = 0; v < 4; v++) {
                int p = o + v * 5;
                // This centres on (hw, hh) and negates x and y. With width 16, texel x = 0 maps to
                // lx = 8k.
                float lx = -(data[p] - hw) * k;
                float ly = -(data[p + 1] - hh) * k;
                float lz = data[p + 2] * k;
                vc.addVertex(pose, cx + lx * cos + lz * sin, cy + ly, cz - lx * sin + lz * cos)
                        .setColor(argb)
                        .setUv(data[p + 3], data[p + 4])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(pose, nx, ny, nz);
            }
        }
    }

    /** Slice one u-frame out of a horizontal sheet: u ∈ [index, index+1)/count. */
    public SpriteMesh sliceU(int index, int count) {
        float[] d = data.clone();
        for (int q = 0; q < quads; q++) {
            for (int v = 0; v < 4; v++) {
                int u = q * STRIDE + v * 5 + 3;
                // Every u is remapped into frame index. For example, with count = 4 and index = 1,
                // u = 0.5 becomes 1.5/4 = 0.375. Positions and v stay unchanged, and the clone
                // leaves this mesh as it was.
                d[u] = (index + d[u]) / count;
            }
        }
        return new SpriteMesh(d, quads, width, height);
    }

    /** Emit untinted (opaque white). */
    public void emit(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay,
            float sx, float sy, float sz) {
        emit(pose, vc, light, overlay, sx, sy, sz, 0xFFFFFFFF);
    }

    /** Emit scaled by (sx, sy, sz) with a uniform tint. */
    public void emit(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay,
            float sx, float sy, float sz, int argb) {
        // A mirrored x scale (sx < 0) flips the x component of the normals.
        float nxSign = Math.signum(sx);
        for (int q = 0; q < quads; q++) {
            int o = q * STRIDE;
            float nx = data[o + 20] * nxSign, ny = data[o + 21], nz = data[o + 22];
            for (int v = 0; v < 4; v++) {
                int p = o + v * 5;
                vc.addVertex(pose, data[p] * sx, data[p + 1] * sy, data[p + 2] * sz)
                        .setColor(argb)
                        .setUv(data[p + 3], data[p + 4])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(pose, nx, ny, nz);
            }
        }
    }

    private static final class Builder {
        private float[] data = new float[STRIDE * 64];
        private int quads;
        private final int w, h;

        Builder(int w, int h) {
            this.w = w;
            this.h = h;
        }

        // parameters are the 4 corner positions, then the 4 corner uvs, then the normal
        void quad(float x1, float y1, float z1, float x2, float y2, float z2,
                  float x3, float y3, float z3, float x4, float y4, float z4,
                  float u1, float v1, float u2, float v2, float u3, float v3, float u4, float v4,
                  float nx, float ny, float nz) {
            // The buffer doubles when it is full, starting at 64 quads. This keeps appends
            // amortised constant.
            if ((quads + 1) * STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
            int o = quads * STRIDE;
            float[] d = {x1, y1, z1, u1, v1, x2, y2, z2, u2, v2, x3, y3, z3, u3, v3, x4, y4, z4, u4, v4, nx, ny, nz};
            System.arraycopy(d, 0, data, o, STRIDE);
            quads++;
        }

        SpriteMesh done() {
            // The array is trimmed to the exact size, so the mesh's data.length is always quads *
            // STRIDE.
            return new SpriteMesh(Arrays.copyOf(data, quads * STRIDE), quads, w, h);
        }
    }
}
