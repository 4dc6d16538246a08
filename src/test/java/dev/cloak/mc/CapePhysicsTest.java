/*
 * Stress-tests CapePhysics.update with extreme forward and vertical speeds for a tenth of a second
 * of wall time. After every step it checks that each segment after the first bends at most 28
 * degrees. It also checks that the running sum of segment angles stays between 0 and 100 degrees.
 * run returns the last step's total angle.
 */
package dev.cloak.mc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CapePhysicsTest {
    static final double EPS = 1e-4, BEND = Math.toRadians(28), MAX = Math.toRadians(100);

    /** Runs one cape for a tenth of a second of real time (CapePhysics reads the clock itself). */
    static double run(int id, double forward, double vertical) {
        float[] out = new float[CapePhysics.SEGMENTS];
        double tail = 0;
        // The number of steps depends on machine speed, since the loop is bounded by time, not by
        // a count.
        for (long end = System.nanoTime() + 100_000_000L; System.nanoTime() < end; ) {
            CapePhysics.update(id, forward, vertical, out);
            // tail is rebuilt each step, so the returned value is the sum from the final step
            // only.
            tail = 0;
            for (int i = 0; i < out.length; i++) {
                if (i > 0) assertTrue(Math.abs(out[i]) <= BEND + EPS, "bend " + out[i]);
                tail += out[i];
                assertTrue(tail >= -EPS && tail <= MAX + EPS, "angle " + tail);
            }
        }
        return tail;
    }

    @Test
    void anglesStayBounded() {
        // Each run uses its own id, and a large forward speed must leave the cape swung back past
        // 60 degrees.
        assertTrue(run(1001, 1e4, 0) > Math.toRadians(60), "a fast run swings the cape back");
        run(1002, 0, -1e4);
        run(1003, -1e4, 1e4);
    }
}
