/*
 * Holds the plain data types the client reads from and sends to the CloakMC API: cape
 * descriptions, resolve results with skins and cosmetics, account and link data, and error bodies.
 * Field initializers give defaults that remain when a response leaves a field out.
 */
package dev.cloak.common.api;

import java.util.List;
import java.util.Map;

/** Gson DTOs for the CloakMC API. */
public final class ApiModels {
    private ApiModels() {}

    public static final class ResolvedCape {
        public String capeId, textureUrl, hash;
        public boolean animated;
        public int frameCount = 1, frameTimeMs = 100;
        public String updatedAt;

        /**
         * Requires a 64-character lowercase hex hash, 1 to 64 frames and 20 to 5000 ms per frame;
         * the defaults of 1 frame at 100 ms pass.
         */
        public boolean isValid() {
            return capeId != null && textureUrl != null && hash != null && hash.matches("[0-9a-f]{64}")
                && frameCount >= 1 && frameCount <= 64 && frameTimeMs >= 20 && frameTimeMs <= 5000;
        }
    }

    public static final class ResolveResponse {
        /**
         * Keyed by player uuid string.
         */
        public Map<String, ResolvedCape> players;
        /** Custom skins by player uuid, for the players that have one. */
        public Map<String, SkinInfo> skins;
        /** Cosmetics by player uuid, for the players that wear any. */
        public Map<String, Cosmetics> cosmetics;
        /**
         * Stays 120 when the response omits ttl.
         */
        public int ttl = 120;
    }

    public static final class Cape {
        public String id, name, description, kind, category, creator;
        public boolean animated;
        public int frameCount = 1, frameTimeMs = 100, width, height;
        public boolean premium, featured;
        public String textureUrl, thumbnailUrl, hash;

        /**
         * Copies the fields a resolved cape needs; updatedAt is left null.
         */
        public ResolvedCape toResolved() {
            ResolvedCape r = new ResolvedCape();
            r.capeId = id;
            r.textureUrl = textureUrl;
            r.hash = hash;
            r.animated = animated;
            r.frameCount = frameCount;
            r.frameTimeMs = frameTimeMs;
            return r;
        }
    }

    /** A player's custom skin; drawn through the cape texture pipeline. */
    public static final class SkinInfo {
        public String textureUrl, hash, model;

        /**
         * The hash doubles as the cape id and the frame fields keep their one-frame defaults, so a
         * skin passes isValid() when its URL and hash do.
         */
        public ResolvedCape asTexture() {
            ResolvedCape r = new ResolvedCape();
            r.capeId = hash;
            r.textureUrl = textureUrl;
            r.hash = hash;
            return r;
        }

        /**
         * Only the exact value "slim" counts; null or any other model gives false.
         */
        public boolean slim() { return "slim".equals(model); }
    }

    /** The cosmetics one player wears; an absent one is null. */
    public static final class Cosmetics { public Cosmetic wings, hat, necklace, aura; }

    public static final class Cosmetic {
        public String textureUrl, hash;
        /**
         * Starts with default placement, so a cosmetic without render data still has one.
         */
        public Render render = new Render();
        /** Aura only: its particle layers. */
        public List<AuraLayer> layers;
    }

    /** Placement of a cosmetic, in model pixels. */
    public static final class Render {
        /**
         * Defaults: scale 1, no vertical offset, flap 1, span and height 16, depth 1.
         */
        public double scale = 1, offsetY, flap = 1, span = 16, height = 16, depth = 1;
        public boolean spin;
    }

    /** One particle layer of an aura; sprites index the frames of the aura's sheet. */
    public static final class AuraLayer {
        public String kind;
        public int count;
        public double yMin, yMax, radius, speed, size;
        public int[] sprites;
        public boolean glow;
    }

    public static final class CatalogResponse { public List<Cape> capes; public int total; }
    public static final class MyCapesResponse { public List<Cape> uploads, favorites; public List<String> favoriteIds; public Map<String,String> equipped; public boolean premium; }

    public static final class MinecraftAccount { public String uuid, username, equippedCapeId; }

    public static final class Me {
        public String id, username, premiumUntil;
        public boolean premium;
        public List<MinecraftAccount> minecraftAccounts;
    }
    public static final class MeResponse { public Me user; }

    /**
     * mojangVerification defaults to true, so a challenge that omits it asks for a Mojang session
     * join.
     */
    public static final class Challenge { public String challengeId, serverId; public boolean mojangVerification = true; }
    public static final class LinkResponse { public String deviceToken, deviceId; public MinecraftAccount minecraft; }
    public static final class TokenResponse { public String deviceToken; }

    public static final class UploadResponse { public Cape cape; }

    public static final class ErrorBody { public ErrorDetail error; }

    public static final class ErrorDetail {
        public String code, message;
    }
}
