/* Stand-in for Minecraft's AbstractTexture: a GPU texture that can be freed. */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
