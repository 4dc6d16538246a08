/*
 * Runs a fabric host against the stub API, adds a player named Friend, and reads frame output. It
 * checks that a resolved cape and skin reach the player renderer, that the cape is drawn as the
 * wavy model and animates, and that turning off other capes and custom skins leaves vanilla
 * textures.
 */
package dev.cloak.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cloak.stubs.api.CloakApiServer;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Capes, the wavy cape and custom skins reaching the player renderer through the mixins. */
class RenderHookTest {
    /**
     * The host command that adds the Friend player under a fixed UUID.
     */
    static final String FRIEND = "player 8667ba71-b85a-4004-af54-457a9734eed7 Friend";

    CloakApiServer server = CloakApiServer.start(0);
    @TempDir Path dir;

    @AfterEach
    void stopServer() { server.stop(); }

    /**
     * Starts the host with config as cloak.json, then adds Friend before returning it.
     */
    HostSession host(String config) throws Exception {
        HostSession host = HostSession.fabric(dir, server.port(), config);
        host.send(FRIEND);
        return host;
    }

    static String friend(String frame) {
        return HostSession.player(frame, "Friend");
    }

    @Test
    void capeAndSkinSwappedInAndWavy() throws Exception {
        try (HostSession host = host("{}")) {
            // Waits for the cape texture first, then for the skin, since each loads separately.
            host.until("frame", "cape=cloak:capes/");
            String line = friend(host.until("frame", "skin=cloak:capes/"));
            // Captures the cape texture id, its single-digit animation frame and the wavy count.
            Matcher cape = Pattern.compile("cape=(cloak:capes/\\w+)/(\\d) wavy=(\\d+)").matcher(line);
            assertTrue(cape.find(), line);
            assertTrue(line.contains("model=slim"), "the custom skin's model: " + line);
            assertEquals("136", cape.group(3), "eight wavy segments of four faces, plus the two caps");
            host.send("tick 3");
            Matcher later = Pattern.compile("cape=cloak:capes/\\w+/(\\d)").matcher(friend(host.send("frame")));
            assertTrue(later.find());
            // After three ticks the frame digit must have changed.
            assertNotEquals(cape.group(2), later.group(1), "the animated cape moved on a frame");
        }
    }

    @Test
    void hiddenCapesAndSkinsKeepVanilla() throws Exception {
        try (HostSession host = host("{\"showOtherCapes\": false, \"showCustomSkins\": false}")) {
            // Cosmetics are not gated by these settings; once they show, the player's cape and skin
            // textures, fetched from the same resolve, have loaded too.
            host.until("frame", "CosmeticLayer");
            host.send("tick 4");
            String line = friend(host.send("frame"));
            // With both settings off, Friend shows no cape and a minecraft: skin.
            assertTrue(line.contains("cape=none wavy=no") && line.contains("skin=minecraft:"), line);
        }
    }
}
