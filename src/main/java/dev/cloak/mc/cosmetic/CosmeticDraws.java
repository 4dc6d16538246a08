package dev.cloak.mc.cosmetic;

import com.mojang.blaze3d.platform.NativeImage;

import dev.cloak.common.CloakLog;
import dev.cloak.common.api.ApiModels;
import dev.cloak.common.api.HatModelData;
import dev.cloak.mc.CloakClient;

import java.util.BitSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Builds the cosmetic draws a player wears from the service's data: the texture through
 * {@link dev.cloak.mc.CapeTextures}, the mesh from the PNG's bytes, cached by kind and hash.
 * A cosmetic whose texture or mesh is still loading is left out of the frame.
 */
public final class CosmeticDraws {
    /** Cached for a PNG that gives no mesh (a hat without a model), so it is not fetched again. */
    private static final Object NONE = new Object();
    /**
     * Keys are kind plus ":" plus hash. A key is written only once its mesh is built, so a missing
     * key means not yet built.
     */
    private static final Map<String, Object> MESHES = new ConcurrentHashMap<>();
    /**
     * Keys with a fetch in flight, so each key is fetched at most once at a time.
     */
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();

    private CosmeticDraws() {
    }

    private interface MeshBuilder {
        Object build(byte[] png) throws Exception;
    }

    private record Ready(Identifier texture, Object mesh) {}

    /** Hands the player's cosmetics to the render state; absent or loading ones are cleared. */
    public static void apply(UUID uuid, CosmeticState state) {
        CloakClient client = CloakClient.get();
        ApiModels.Cosmetics worn = client == null ? null : client.core().resolver().cosmetics(uuid);
        if (worn == null) worn = new ApiModels.Cosmetics();
        Ready wings = ready(client, "wings", worn.wings, CosmeticDraws::wingsMesh);
        state.cloak$setWings(wings == null ? null : new WingsDraw(wings.texture(), (SpriteMesh) wings.mesh(), worn.wings.render));
        Ready hat = ready(client, "hat", worn.hat, CosmeticDraws::hatMesh);
        state.cloak$setHat(hat == null ? null : new HatDraw(hat.texture(), (HatMesh) hat.mesh(), worn.hat.render));
        // The necklace shares the hat's cache kind because both are built by hatMesh, so a PNG
        // worn as either is built once.
        Ready necklace = ready(client, "hat", worn.necklace, CosmeticDraws::hatMesh);
        state.cloak$setNecklace(necklace == null ? null
                : new HatDraw(necklace.texture(), (HatMesh) necklace.mesh(), worn.necklace.render));
        // An aura without layers is skipped, so its texture is never fetched.
        Ready aura = worn.aura == null || worn.aura.layers == null ? null
                : ready(client, "aura", worn.aura, CosmeticDraws::auraSprites);
        state.cloak$setAura(aura == null ? null : new AuraDraw(aura.texture(), (SpriteMesh[]) aura.mesh(), worn.aura.layers));
    }

    /** The texture id and mesh of a cosmetic, or null while either loads or when it has no mesh. */
    private static Ready ready(CloakClient client, String kind, ApiModels.Cosmetic cosmetic, MeshBuilder builder) {
        if (cosmetic == null || cosmetic.hash == null) return null;
        ApiModels.ResolvedCape texture = new ApiModels.ResolvedCape();
        texture.capeId = texture.hash = cosmetic.hash;
        texture.textureUrl = cosmetic.textureUrl;
        String key = kind + ":" + cosmetic.hash;
        Object mesh = MESHES.get(key);
        if (mesh == null) {
            // add fails when this key is already loading, so repeated frames start no second
            // fetch. Hashes that failed recently are not asked for again.
            if (!client.core().fetcher().recentlyFailed(cosmetic.hash) && LOADING.add(key)) {
                client.core().fetcher().fetch(texture)
                        .thenAccept(png -> {
                            try {
                                Object built = builder.build(png);
                                // NONE replaces null because ConcurrentHashMap cannot hold null
                                // values.
                                MESHES.put(key, built == null ? NONE : built);
                            } catch (Exception e) {
                                // Rethrown so that whenComplete below receives the build error as
                                // err.
                                throw new CompletionException(e);
                            }
                        })
                        .whenComplete((v, err) -> {
                            // Cleared on success and on failure alike, so a failed key can be
                            // fetched again later.
                            LOADING.remove(key);
                            if (err != null) CloakLog.debug("Cosmetic unavailable: " + err);
                        });
            }
            return null;
        }
        if (mesh == NONE) return null;
        // The mesh can be ready before the texture is, and then this frame leaves the cosmetic
        // out.
        Identifier id = client.textures().frame(texture);
        return id == null ? null : new Ready(id, mesh);
    }

    /** Wings: one extruded sprite from the whole PNG's alpha mask. */
    private static Object wingsMesh(byte[] png) throws Exception {
        try (NativeImage image = NativeImage.read(png)) {
            return SpriteMesh.build(mask(image, 0, image.getWidth(), image.getHeight()), image.getWidth(), image.getHeight());
        }
    }

    /** Hats and necklaces: the quad model in the PNG's clMd chunk; none without one. */
    private static Object hatMesh(byte[] png) {
        HatModelData model = HatModelData.read(png);
        return model == null ? null : HatMesh.build(model);
    }

    /** Auras: one sprite per square frame of a horizontal sheet, its u mapped into the sheet. */
    private static Object auraSprites(byte[] png) throws Exception {
        try (NativeImage image = NativeImage.read(png)) {
            // Frames are square with the sheet's height as their side, so a 256x64 sheet gives 4
            // frames.
            int side = image.getHeight();
            int count = Math.max(1, image.getWidth() / side);
            SpriteMesh[] sprites = new SpriteMesh[count];
            for (int i = 0; i < count; i++) {
                sprites[i] = SpriteMesh.build(mask(image, i * side, side, side), side, side).sliceU(i, count);
            }
            return sprites;
        }
    }

    /** The opaque pixels of a w x h region starting at column x0, row-major. */
    private static BitSet mask(NativeImage image, int x0, int w, int h) {
        BitSet mask = new BitSet(w * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The unsigned shift takes the top byte, alpha, without a sign. Any alpha above 0
                // counts as opaque. In a 10-wide region, pixel (3, 2) is bit 23.
                if ((image.getPixel(x0 + x, y) >>> 24) != 0) mask.set(y * w + x);
            }
        }
        return mask;
    }
}
