/* Stand-in for Minecraft's TextureManager: textures by id; release frees them. */
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new LinkedHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture t = textures.remove(id);
        if (t != null) t.close();
    }

    /** The ids registered now, in registration order (for tests). */
    public List<Identifier> getRegisteredIds() { return List.copyOf(textures.keySet()); }
}
