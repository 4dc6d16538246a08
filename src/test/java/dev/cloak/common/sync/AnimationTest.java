/*
 * Checks Animation.frameAt: 250 ms at 100 ms a frame over 3 frames gives frame 2, 350 ms wraps to
 * 0, and a zero frame time gives 0.
 */
package dev.cloak.common.sync;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AnimationTest {
    @Test
    void frameForTime() {
        assertEquals(2, Animation.frameAt(250, 3, 100));
        assertEquals(0, Animation.frameAt(350, 3, 100));
        assertEquals(2, Animation.frameAt(10_000, 3, 100, false, 0));
        assertEquals(1, Animation.frameAt(250, 3, 100, false, 100));
        assertEquals(0, Animation.frameAt(50, 3, 100, true, 200));
        assertEquals(0, Animation.frameAt(500, 3, 0));
    }
}
