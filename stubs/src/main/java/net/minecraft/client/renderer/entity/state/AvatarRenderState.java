/* Stand-in for Minecraft's AvatarRenderState: a player's skin, cape flag and entity id for one frame. */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public PlayerSkin skin;
    public boolean showCape;
    public int id;
    public boolean isSpectator;
}
