package dev.cloak.mc;

import dev.cloak.common.api.ApiModels;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** Replaces a player's skin texture with their custom skin, or with a local preview for the
 *  local player. Returns null when the vanilla skin should be kept. */
public final class SkinOverride {

    /** Cache keyed on identity of the base skin + resolved texture, so a changed profile (new
     *  base) or resolved texture invalidates it without needing to hook profile updates. */
    private record Cached(PlayerSkin base, Identifier texture, boolean slim, PlayerSkin result) {}
    private static final Map<UUID, Cached> cache = new HashMap<>();

    private SkinOverride() {}

    /** Show the given texture as the local player's skin until {@link #clearPreview()}. */
    public static void setPreview(ApiModels.ResolvedCape texture, boolean slim) { previewTexture = texture; previewSlim = slim; previewActive = true; }
    public static void clearPreview() { previewActive = false; previewTexture = null; }

    private static volatile ApiModels.ResolvedCape previewTexture;
    private static volatile boolean previewSlim;
    private static volatile boolean previewActive;

    /**
     * Returns null to keep the vanilla skin: no client, null base, custom skins off, an active
     * preview with no texture, no custom skin for the player, or no texture frame yet.
     */
    public static PlayerSkin apply(UUID uuid, PlayerSkin base) {
        CloakClient client = CloakClient.get();
        if (client == null || base == null || !client.core().config().showCustomSkins) return null;
        // An active preview replaces the local player's skin.
        if (previewActive && uuid.equals(client.core().platform().localPlayerId())) {
            // clearPreview drops the flag before nulling the texture, so a reader can see the flag
            // set with a null texture; that counts as no override.
            if (previewTexture == null) return null;
            return resolve(client, uuid, base, previewTexture, previewSlim);
        }
        ApiModels.SkinInfo skin = client.core().resolver().skin(uuid);
        if (skin == null) return null;
        return resolve(client, uuid, base, skin.asTexture(), skin.slim());
    }

    private static PlayerSkin resolve(CloakClient client, UUID uuid, PlayerSkin base, ApiModels.ResolvedCape source, boolean slim) {
        // A null frame keeps the vanilla skin for this call.
        Identifier texture = client.textures().frame(source);
        if (texture == null) return null;
        Cached c = cache.get(uuid);
        // While the inputs match, the same PlayerSkin instance is returned each call.
        if (c != null && c.base == base && c.texture.equals(texture) && c.slim == slim) return c.result;
        PlayerSkin result = new PlayerSkin(
                new ClientAsset.ResourceTexture(texture, texture),
                base.cape(), base.elytra(),
                slim ? PlayerModelType.SLIM : PlayerModelType.WIDE,
                base.secure());
        if (cache.size() > 512) cache.clear(); // bounded; rebuilt over a few frames
        cache.put(uuid, new Cached(base, texture, slim, result));
        return result;
    }
}
