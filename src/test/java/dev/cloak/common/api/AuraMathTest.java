/*
 * Tests AuraMath.particles over eight aura kinds. Each emitted particle must stay within its
 * layer's radius and height band, use one of the layer's sprites and its size, and have alpha
 * above the cut. The level-of-detail factor must scale particle counts, rounding up.
 */
package dev.cloak.common.api;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AuraMathTest {
    static final String[] KINDS = {"orbit", "ring", "ground", "spiral", "rise", "fall", "blink", "spark"};

    static ApiModels.AuraLayer layer(String kind, int count) {
        ApiModels.AuraLayer l = new ApiModels.AuraLayer();
        l.kind = kind;
        l.count = count;
        l.yMin = 0.2;
        l.yMax = 1.8;
        l.radius = 0.7;
        l.speed = 1;
        l.size = 0.1;
        l.sprites = new int[] {3, 5};
        l.glow = true;
        return l;
    }

    /** Particles as {x, y, z}; checks what every particle must satisfy, the alpha cut included. */
    static List<double[]> emit(ApiModels.AuraLayer l, double t, double lod) {
        List<double[]> out = new ArrayList<>();
        // The callback checks each particle as it is emitted, and the returned count must equal
        // the number of callbacks.
        int n = AuraMath.particles(List.of(l), t, lod, (x, y, z, size, sprite, alpha, phase, glow) -> {
            assertTrue(alpha > 0.02 && alpha <= 1, l.kind + " alpha " + alpha);
            assertTrue(Math.hypot(x, z) <= l.radius + 1e-9, l.kind + " radius");
            // The height check allows 0.07 below yMin and 0.11 above yMax.
            assertTrue(y >= l.yMin - 0.07 && y <= l.yMax + 0.11, l.kind + " y " + y);
            assertTrue(sprite == 3 || sprite == 5);
            assertTrue(size == l.size && glow);
            out.add(new double[] {x, y, z});
        });
        assertEquals(out.size(), n);
        return out;
    }

    @Test
    void everyKindStaysInItsVolumeAndFadedParticlesAreCut() {
        for (String kind : KINDS) {
            ApiModels.AuraLayer l = layer(kind, 12);
            int seen = 0;
            for (double t = 0; t < 8; t += 0.1) {
                for (double[] p : emit(l, t, 1)) {
                    seen++;
                    double r = Math.hypot(p[0], p[2]);
                    if (kind.equals("ring")) assertEquals(1.0, p[1], 1e-9);
                    if (kind.equals("ground")) assertEquals(0.23, p[1], 1e-9);
                    if (kind.matches("orbit|ring|spiral")) assertEquals(l.radius, r, 1e-9);
                }
            }
            assertTrue(seen > 0, kind);
            // 80 steps of 0.1 s times 12 particles gives 960 possible emissions, and spark must
            // show fewer than 480 of them.
            if (kind.equals("spark")) assertTrue(seen < 80 * 12 / 2, "spark shows only part of its cycle");
        }
        // An unknown kind emits nothing, and a null layer list returns 0 without ever calling
        // back.
        assertEquals(0, emit(layer("comet", 12), 1, 1).size());
        assertEquals(0, AuraMath.particles(null, 1, 1, (x, y, z, s, sp, a, ph, g) -> fail()));
    }

    @Test
    void lodScalesCountRoundingUp() {
        ApiModels.AuraLayer ring = layer("ring", 12);
        assertEquals(12, emit(ring, 1, 1).size());
        assertEquals(12, emit(ring, 1, 3).size());
        // Counts round up, so 12 × 0.1 = 1.2 gives 2. A lod above 1 adds none (3 still gives 12),
        // and 0 gives none.
        assertEquals(2, emit(ring, 1, 0.1).size());
        assertEquals(0, emit(ring, 1, 0).size());
        // Layer counts add up: 12 + 3 = 15.
        assertEquals(15, AuraMath.particles(List.of(ring, layer("ring", 3)), 1, 1, (x, y, z, s, sp, a, ph, g) -> { }));
    }
}
