/* Stand-in for Minecraft's LivingEntityRenderState. */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float walkAnimationSpeed;
    public Pose pose = Pose.STANDING;
}
