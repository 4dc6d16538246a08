/*
 * Maps a clock reading to a frame index, given a frame count and a fixed per-frame duration,
 * either looping or holding the last frame.
 */
package dev.cloak.common.sync;

public final class Animation {

    private Animation() {
    }

    public static int frameAt(long nowMs, int frameCount, int frameTimeMs, boolean loop, long startMs) {
        // A single frame or a non-positive duration yields frame 0, which also avoids dividing by
        // zero.
        if (frameCount <= 1 || frameTimeMs <= 0) {
            return 0;
        }
        // A time before startMs counts as zero elapsed.
        long elapsed = Math.max(0, nowMs - startMs);
        long frame = elapsed / frameTimeMs;
        if (!loop) {
            // For example, 4 frames at 100 ms with 950 ms elapsed is raw frame 9: non-looping
            // holds frame 3, while looping gives 9 % 4 = 1.
            return (int) Math.min(frame, frameCount - 1);
        }
        return (int) (frame % frameCount);
    }

    /** Looping convenience with the animation starting at time zero. */
    public static int frameAt(long nowMs, int frameCount, int frameTimeMs) {
        return frameAt(nowMs, frameCount, frameTimeMs, true, 0L);
    }
}
