/* Stand-in for Minecraft's AbstractClientPlayer: a player with a name and a skin (default Steve or Alex by UUID). */
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Picks one of two default skins from the UUID hash's low bit; the game chooses among more default
 * skins.
 */
public abstract class AbstractClientPlayer extends LivingEntity {
    private final String name;
    private PlayerSkin skin;

    protected AbstractClientPlayer(ClientLevel level, UUID uuid, String name) {
        super(uuid);
        this.name = name;
        boolean slim = (uuid.hashCode() & 1) == 1;
        Identifier body = Identifier.parse(slim ? "entity/player/slim/alex" : "entity/player/wide/steve");
        this.skin = new PlayerSkin(new ClientAsset.ResourceTexture(body), null, null,
                slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, false);
    }

    public Component getName() { return Component.literal(name); }

    public PlayerSkin getSkin() { return skin; }

    public void setSkin(PlayerSkin skin) { this.skin = skin; }

    public boolean isSpectator() { return false; }
}
