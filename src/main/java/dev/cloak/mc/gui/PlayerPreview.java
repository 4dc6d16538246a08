package dev.cloak.mc.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws a player inside a box of the screen, turned by a yaw in degrees. */
public final class PlayerPreview {
    private PlayerPreview() {
    }

    public static void draw(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int size, float yaw,
                            AbstractClientPlayer player) {
        // A partial tick of 1.0 takes the pose of the current tick. Each call builds a fresh state
        // from the player.
        EntityRenderState state = Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(player).createRenderState(player, 1.0F);
        // Upside down into screen space, then turned about the vertical axis.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.toRadians(yaw));
        // Lifted by about half a player's height, so the model sits centred in the box.
        g.submitEntityRenderState(state, size, new Vector3f(0.0F, 1.0F, 0.0F), rotation, null, x0, y0, x1, y1);
    }
}
