/* Stand-in for Minecraft's Entity: id, UUID, age, position and motion. */
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    private final UUID uuid;
    private final long created = System.nanoTime();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;

    protected Entity(UUID uuid) { this.uuid = uuid; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public long ageNanos() { return System.nanoTime() - created; }

    public Vec3 position() { return position; }

    /**
     * Only stores the position; Minecraft also moves the bounding box.
     */
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public double distanceToSqr(Entity other) {
        double dx = position.x - other.position.x, dy = position.y - other.position.y, dz = position.z - other.position.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
