/*
 * Checks how many quads the meshes build: SpriteMesh from a solid/empty pixel mask written as text
 * rows, and HatMesh from hat model data made with HatModelDataTest's helpers.
 */
package dev.cloak.mc.cosmetic;

import dev.cloak.common.api.HatModelData;
import dev.cloak.common.api.HatModelDataTest;
import org.junit.jupiter.api.Test;

import java.util.BitSet;

import static org.junit.jupiter.api.Assertions.*;

class MeshTest {
    /** A mesh from rows of 'X' (solid) and '.' (empty). */
    static SpriteMesh sprite(String... rows) {
        // The mask is row-major and every row must be as wide as the first. For "X.X","XXX", bit 4
        // (y 1, x 1) is set and bit 1 is clear.
        int w = rows[0].length();
        BitSet mask = new BitSet();
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < w; x++) mask.set(y * w + x, rows[y].charAt(x) == 'X');
        return SpriteMesh.build(mask, w, rows.length);
    }

    @Test
    void spriteSidesFollowMaskEdgesInRuns() {
        assertEquals(2, sprite("...", "...").quadCount());
        assertEquals(6, sprite("...", ".X.", "...").quadCount());
        assertEquals(6, sprite("XXXX", "XXXX", "XXXX").quadCount());
        assertEquals(10, sprite("X.X", "XXX").quadCount());
        // An 8x8 checkerboard: 32 solid pixels, none touching another solid pixel along an edge,
        // so no side can join a run. The expected count is the base 2 seen on the empty mask plus
        // 4 sides per pixel, which gives 130.
        String even = "X.".repeat(4), odd = ".X".repeat(4);
        assertEquals(2 + 32 * 4, sprite(even, odd, even, odd, even, odd, even, odd).quadCount());
    }

    @Test
    void hatMeshHasOneQuadPerModelQuad() {
        String q = HatModelDataTest.QUAD;
        HatModelData model = HatModelData.read(HatModelDataTest.hat(1, 64, 32, q + "," + q + "," + q));
        assertEquals(3, HatMesh.build(model).quadCount());
    }
}
