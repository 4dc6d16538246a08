package dev.cloak.mc;

import com.mojang.blaze3d.platform.NativeImage;

import dev.cloak.common.CloakCore;
import dev.cloak.common.CloakLog;
import dev.cloak.common.api.ApiModels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;

/**
 * Bridges the CloakMC cape cache with Minecraft textures. The API serves a cape as a
 * single PNG with its frames stacked vertically; each frame is registered as its own
 * texture and the one to show is picked from the cape's frame time.
 */
public final class CapeTextures {
    private final CloakCore core;

    private static final class Loaded {
        final net.minecraft.resources.Identifier[] frames;
        final int frameTimeMs;
        long lastUsed;

        Loaded(net.minecraft.resources.Identifier[] frames, int frameTimeMs) {
            this.frames = frames;
            this.frameTimeMs = frameTimeMs;
        }
    }

    /**
     * Keyed by cape hash, so players sharing a cape share one set of textures. Touched only on the
     * client thread: register runs on the Minecraft executor.
     */
    private final Map<String, Loaded> loaded = new HashMap<>();
    /**
     * A concurrent set, because the background completion removes entries off the render thread.
     */
    private final Set<String> loading = ConcurrentHashMap.newKeySet();

    public CapeTextures(CloakCore core) {
        this.core = core;
    }

    /**
     * The frame id to display right now (for the cape's {@code frameCount} /
     * {@code frameTimeMs}), or null if it isn't loaded yet — in which case it is loaded
     * in the background and a later call will return it.
     */
    public net.minecraft.resources.Identifier frame(ApiModels.ResolvedCape cape) {
        Loaded l = loaded.get(cape.hash);
        if (l == null) {
            prefetch(cape);
            return null;
        }
        l.lastUsed = System.currentTimeMillis();
        // With a single frame this is always index 0; multi-frame capes animate off wall-clock
        // time, so every player wearing the same cape shows the same frame.
        return l.frames[dev.cloak.common.sync.Animation.frameAt(l.lastUsed, l.frames.length, l.frameTimeMs)];
    }

    /** True while {@code cape} is still being fetched/decoded in the background. */
    public boolean isLoading(ApiModels.ResolvedCape cape) {
        return loading.contains(cape.hash);
    }

    public void prefetch(ApiModels.ResolvedCape cape) {
        if (cape == null || cape.hash == null
                || loaded.containsKey(cape.hash)) return;
        // Don't retry a hash whose download failed recently.
        if (core.fetcher().recentlyFailed(cape.hash)) return;
        // add() returning false means a fetch for this hash is already running, which stops
        // duplicate downloads from repeated per-frame calls.
        if (!loading.add(cape.hash)) return;
        core.fetcher().fetch(cape)
                .thenApplyAsync(png -> decodeFrames(png, cape), net.minecraft.util.Util.backgroundExecutor())
                .thenAcceptAsync(images -> register(cape, images), Minecraft.getInstance())
                .whenComplete((v, err) -> {
                    // Runs on success and failure alike, so a failed hash can be attempted again
                    // once recentlyFailed stops blocking it.
                    loading.remove(cape.hash);
                    // Log failures at debug only.
                    if (err != null) CloakLog.debug("Cape texture unavailable: " + err);
                });
    }

    // Upper bound on accepted cape image width; wider images are rejected before any
    // pixel is read.
    private static final int MAX_FRAME_WIDTH = 1024;

    private static List<NativeImage> decodeFrames(byte[] png, ApiModels.ResolvedCape cape) {
        NativeImage sheet;
        try {
            sheet = NativeImage.read(png);
        } catch (Exception e) {
            throw new IllegalStateException("Invalid cape image", e);
        }
        // Every reject path closes the sheet's native buffer in the finally block. The
        // decoded frame images are not closed here; they're handed to DynamicTexture and
        // freed via `release` later.
        try {
            int w = sheet.getWidth();
            // A frameCount of zero or below is treated as a single frame.
            int frames = Math.max(1, cape.frameCount);
            // Example: a 64x128 sheet with frameCount 4 gives four 64x32 frames. With 130 rows,
            // 130 % 4 != 0 and the image is rejected.
            int fh = sheet.getHeight() / frames;
            // Reject an image whose dimensions don't match the declared frame layout or
            // whose width is out of range, before any pixel is read.
            if (w < 22 || w > MAX_FRAME_WIDTH || fh <= 0 || sheet.getHeight() % frames != 0) {
                throw new IllegalStateException(
                        "Unexpected cape dimensions " + w + "x" + sheet.getHeight());
            }
            List<NativeImage> out = new ArrayList<>(frames);
            if (frames == 1) {
                out.add(sheet);  // this single frame is the whole sheet — move it out, don't free it
                // Nulling the local hands ownership to the caller, so the finally block does not
                // free the image being returned.
                sheet = null;
                return out;
            }
            for (int f = 0; f < frames; f++) {
                NativeImage img = new NativeImage(w, fh, false);
                int y0 = f * fh;
                for (int y = 0; y < fh; y++)
                    for (int x = 0; x < w; x++)
                        img.setPixel(x, y, sheet.getPixel(x, y0 + y));
                out.add(img);
            }
            return out;
        } finally {
            if (sheet != null) sheet.close();
        }
    }

    private void register(ApiModels.ResolvedCape cape, List<NativeImage> images) {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        net.minecraft.resources.Identifier[] ids = new net.minecraft.resources.Identifier[images.size()];
        for (int i = 0; i < images.size(); i++) {
            var id = net.minecraft.resources.Identifier.fromNamespaceAndPath(
                    "cloak", "capes/" + cape.hash + "/" + i);
            // Only the first 8 characters of the hash go into the debug label; a hash shorter than
            // 8 would throw here.
            tm.register(id, new DynamicTexture(() -> "Cloak cape " + cape.hash.substring(0, 8), images.get(i)));
            ids[i] = id;
        }
        var l = new Loaded(ids, cape.frameTimeMs);
        l.lastUsed = System.currentTimeMillis();
        Loaded old = loaded.put(cape.hash, l);
        // Release happens only after the new entry is in the map, so frame() never returns an id
        // that has already been released.
        if (old != null) release(old);  // replaced an entry for the same hash; free its frames
    }

    /**
     * Release capes that haven't been displayed recently. Each loaded frame holds a
     * native pixel buffer plus a GPU texture that Java can't reclaim on its own, so
     * without this the cache grows for the whole session.
     */
    public void releaseUnused() {
        // The sweep runs from onClientTick every 1200 ticks, so a cape can outlive the 5-minute idle
        // time by up to one sweep interval.
        long cutoff = System.currentTimeMillis() - UNUSED_RELEASE_MS;
        Iterator<Map.Entry<String, Loaded>> it = loaded.entrySet().iterator();
        while (it.hasNext()) {
            Loaded l = it.next().getValue();
            if (l.lastUsed < cutoff) {
                release(l);
                // The entry is removed through the iterator to avoid a
                // ConcurrentModificationException while iterating.
                it.remove();
            }
        }
    }

    private static void release(Loaded l) {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        for (var id : l.frames) tm.release(id);
    }

    /** Unload all cape textures immediately. */
    public void clear() {
        loaded.values().forEach(CapeTextures::release);
        loaded.clear();
    }

    /** Capes idle this long are unloaded on the next sweep (~5 minutes). */
    private static final long UNUSED_RELEASE_MS = 5 * 60_000L;
}
