/* Stand-in for Minecraft's DeltaTracker: ticks elapsed between frames. */
package net.minecraft.client;

public interface DeltaTracker {
    float getRealtimeDeltaTicks();
}
