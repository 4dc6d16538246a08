package dev.cloak.mc.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cloak.mc.HostSession;
import dev.cloak.stubs.api.CloakApiServer;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Wings, hats, necklaces and auras built from their PNGs and drawn by CosmeticLayer. */
class CosmeticsTest {
    /**
     * Port 0 takes any free port. JUnit makes a new instance for each test, so each test starts
     * its own server with fresh state.
     */
    CloakApiServer server = CloakApiServer.start(0);
    @TempDir Path dir;

    @AfterEach
    void stopServer() { server.stop(); }

    /** Friend (wings, hat, necklace, aura) and Plain (a hat PNG without a model, an aura) in a frame. */
    String frame(String config) throws Exception {
        try (HostSession host = HostSession.fabric(dir, server.port(), config)) {
            host.send("player 8667ba71-b85a-4004-af54-457a9734eed7 Friend");
            host.send("player 3f1c2d4e-5a6b-4c7d-8e9f-0a1b2c3d4e5f Plain");
            // Wings, hat, necklace and aura textures, each loaded in its own time.
            for (String hash : new String[] {"0460118f", "d1534f77", "b9299fb8", "91946722"}) {
                // Blocks until each texture has appeared in a frame at least once, because
                // comparing any earlier would race the downloads.
                host.until("frame", "CosmeticLayer:cloak:capes/" + hash);
            }
            host.send("tick 2");
            return host.send("frame");
        }
    }

    /**
     * Counts literal, non-overlapping matches. Quoting keeps ':' and ']' from acting as regex, so
     * count("a:0,b:0]", ":0") is 2.
     */
    static int count(String line, String what) {
        Matcher m = Pattern.compile(Pattern.quote(what)).matcher(line);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    @Test
    void eachCosmeticBuiltFromItsPng() throws Exception {
        String frame = frame("{}");
        String friend = HostSession.player(frame, "Friend");
        // Two mirrored wings, the hat, the necklace and the aura; each with vertices.
        assertEquals(5, count(friend, "CosmeticLayer:"), friend);
        assertTrue(friend.contains("d1534f77") && friend.contains("b9299fb8"), "hat and necklace models: " + friend);
        // Both forms are checked so that a zero count is caught in the middle of a list and at its
        // end.
        assertEquals(0, count(friend, ":0,") + count(friend, ":0]"), friend);
        // Plain's hat PNG carries no model, so only its aura is drawn.
        assertEquals(1, count(HostSession.player(frame, "Plain"), "CosmeticLayer:"), frame);
    }

    @Test
    void auraBudgetSharedAcrossPlayers() throws Exception {
        // Friend's aura alone wants 14 particles, which spends the whole budget of the frame.
        String frame = frame("{\"auraParticleBudget\": 14}");
        assertTrue(HostSession.player(frame, "Friend").contains("CosmeticLayer:cloak:capes/9194"), frame);
        // Plain's only layer is its aura, and none of the budget is left for it.
        assertEquals(0, count(HostSession.player(frame, "Plain"), "CosmeticLayer:"), frame);
    }
}
