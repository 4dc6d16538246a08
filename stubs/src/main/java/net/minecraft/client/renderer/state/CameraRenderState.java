/* Stand-in for Minecraft's CameraRenderState: the camera a frame is drawn from (unused by the stand-in renderers). */
package net.minecraft.client.renderer.state;

public class CameraRenderState {
}
