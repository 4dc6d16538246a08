/* Stand-in for Minecraft's EntityRendererProvider: only its Context, which the stand-in renderers do not read. */
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider {
    class Context {
    }
}
