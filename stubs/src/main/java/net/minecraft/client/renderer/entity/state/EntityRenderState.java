/* Stand-in for Minecraft's EntityRenderState: what an entity renderer extracted for one frame. */
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public float ageInTicks;
    public boolean isInvisible;
    public double distanceToCameraSq;
}
