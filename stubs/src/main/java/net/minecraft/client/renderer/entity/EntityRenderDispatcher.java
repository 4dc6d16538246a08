/* Stand-in for Minecraft's EntityRenderDispatcher: finds the renderer for a player or its render state by skin model. */
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;

/**
 * Knows only player renderers, keyed by skin model, and throws for other entities; the game maps
 * every entity type.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class EntityRenderDispatcher {
    private final Map<PlayerModelType, AvatarRenderer> avatars;

    public EntityRenderDispatcher(Map<PlayerModelType, AvatarRenderer> avatars) { this.avatars = avatars; }

    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer p) return (EntityRenderer) avatars.get(p.getSkin().model());
        throw new IllegalArgumentException("No renderer for " + entity);
    }

    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(S state) {
        if (state instanceof AvatarRenderState a) return (EntityRenderer) avatars.get(a.skin.model());
        throw new IllegalArgumentException("No renderer for " + state);
    }
}
