package dev.cloak.mc;

import dev.cloak.common.api.ApiModels;

import java.util.UUID;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * CloakMC's cape render hook: swaps the resolved cape into a player's {@link PlayerSkin}
 * in the render state, so the vanilla cape layer draws it like a vanilla cape.
 *
 * <p>New {@link PlayerSkin} instances only get built on cache misses; a cache hit reuses
 * the previously built skin.
 */
public final class CapeRenderHook {
    private CapeRenderHook() {}

    /**
     * Cached last swap per player. The cache holds the <em>already-built</em>
     * {@link PlayerSkin} for a given base skin and frame id, so a cache hit reuses the
     * same instance instead of building a new one.
     */
    private record CachedSkin(PlayerSkin base, Identifier texture, PlayerSkin result) {}

    // Mutated on the render thread; capped so dead-player entries can't leak forever.
    private static final java.util.Map<UUID, CachedSkin> skins = new java.util.HashMap<>();

    // A my-cape preview active while the cape picker is open (see {@link #setPreview}).
    private static volatile ApiModels.ResolvedCape previewCape;
    private static volatile boolean previewActive;

    /**
     * Swap the player's cape texture to the resolved cape. Any early return here leaves
     * vanilla's cape (if the player owns one) intact. While a local preview is active,
     * {@code showCape} is forced on for the local player.
     */
    public static void apply(UUID uuid, AvatarRenderState state) {
        // Null until CloakClient.init finishes wiring the core, so the hook does nothing if
        // startup failed or has not run yet.
        CloakClient client = CloakClient.get();
        if (client == null || uuid == null || state.skin == null) return;
        // A null local id never equals a real uuid, so without a signed-in user every player takes
        // the non-local path.
        boolean local = uuid.equals(client.core().platform().localPlayerId());

        ApiModels.ResolvedCape cape;
        if (local && previewActive) {
            // A my-cape preview is active (see setPreview): bypass account/hide settings.
            cape = previewCape;
            // Forced on so the preview shows even when the player owns no vanilla cape or has cape
            // display turned off.
            state.showCape = true;
        } else {
            // The cape is requested even when hidden; the show settings only gate rendering.
            client.core().resolver().request(uuid);
            // Returning here leaves the vanilla skin untouched, so a hidden cape falls back to
            // whatever vanilla would draw.
            if (local ? !client.core().config().showOwnCape : !client.core().config().showOtherCapes) return;
            cape = client.core().resolver().get(uuid);
        }
        if (cape == null) return;
        Identifier texture = client.textures().frame(cape);
        if (texture == null) return; // not loaded yet (frame() starts the download)

        CachedSkin cached = skins.get(uuid);
        // The base is compared by identity: any new PlayerSkin from vanilla (a skin reload, say)
        // is a miss and gets rebuilt on top of the new base.
        if (cached != null && cached.base == state.skin && cached.texture.equals(texture)) {
            state.skin = cached.result;
            return;
        }
        // The same asset fills both the cape and elytra slots, so the elytra also shows the
        // resolved cape.
        ClientAsset.Texture asset = new ClientAsset.ResourceTexture(texture, texture);
        PlayerSkin base = state.skin;
        PlayerSkin result = new PlayerSkin(base.body(), asset, asset, base.model(), base.secure());
        // Clearing everything past 512 entries only costs rebuilds on the next frame; entries are
        // never evicted one by one.
        if (skins.size() > 512) skins.clear(); // dead-player cleanup (render thread only)
        skins.put(uuid, new CachedSkin(base, texture, result));
        state.skin = result;
    }

    /**
     * Force-render {@code cape} for the local player while the picker is open, so you can
     * audition a cape before committing to it. Only the local player's render states are
     * rewritten — everyone else's skins are untouched.
     */
    public static void setPreview(ApiModels.ResolvedCape cape) {
        // The cape is written before the flag, so a render that sees previewActive set also sees
        // this cape.
        previewCape = cape;
        previewActive = true;
    }

    /** Stop the local-player preview override (picker closed). */
    public static void clearPreview() {
        // The flag is dropped first, so a render running in between falls back to normal
        // resolution and never reads the nulled cape.
        previewActive = false;
        previewCape = null;
    }
}
