/* Stand-in for Minecraft's GuiGraphicsExtractor: records one GUI frame as lines (text, blits, sprites, tooltips, entities,
 * in draw order); text outside the active scissor is dropped; fills and lines are not recorded. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    private final List<String> lines = new ArrayList<>();
    private int[] scissor;

    public List<String> lines() { return lines; }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // Only the text's start point is tested against the region, not its whole width.
        if (scissor == null || x >= scissor[0] && x < scissor[2] && y >= scissor[1] && y < scissor[3]) {
            lines.add("text \"" + text + "\" at " + x + "," + y);
        }
    }

    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color, true); }

    public void centeredText(Font font, Component text, int x, int y, int color) { centeredText(font, text.getString(), x, y, color); }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void horizontalLine(int x0, int x1, int y, int color) {
    }

    public void verticalLine(int x, int y0, int y1, int color) {
    }

    /**
     * This replaces any earlier region instead of pushing onto a stack as the game does, so
     * disabling an inner scissor leaves none active.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) { scissor = new int[] {x0, y0, x1, y1}; }

    public void disableScissor() { scissor = null; }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        lines.add("blit " + texture + " at " + x0 + "," + y0);
    }

    public void blitSprite(Identifier sprite, int x, int y, int width, int height) { lines.add("sprite " + sprite + " at " + x + "," + y); }

    public void setComponentTooltipForNextFrame(Font font, List<Component> tooltip, int x, int y) {
        lines.add("tooltip \"" + tooltip.stream().map(Component::getString).collect(Collectors.joining(" | ")) + "\"");
    }

    /** Submits the state through its renderer (with its layers) into a recording collector and records what it drew. */
    public void submitEntityRenderState(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
                                        Quaternionf overrideCameraAngle, int x0, int y0, int x1, int y1) {
        PoseStack pose = new PoseStack();
        pose.translate((x0 + x1) / 2.0F, (y0 + y1) / 2.0F, 0.0F);
        pose.scale(scale, scale, -scale);
        pose.translate(translation.x, translation.y, translation.z);
        pose.mulPose(rotation);
        SubmitNodeStorage storage = new SubmitNodeStorage();
        Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(state).submit(state, pose, storage, new CameraRenderState());
        lines.add("entity " + storage.describe());
    }
}
